// Stand-in for the Facebook Graph response, which can't be had here: carries nothing.
package com.facebook;

public class GraphResponse {
}

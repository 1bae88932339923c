/*
 * Plain holder for one survey: its id, title and answer options.
 */
package br.com.selvevel.smartradio;

import java.util.ArrayList;

public class Survey {

    int id;
    String title;
    ArrayList<SurveyOption> surveyOptionsArray;

}

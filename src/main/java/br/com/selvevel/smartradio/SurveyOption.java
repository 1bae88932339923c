/*
 * Plain holder for one answer option: its posted id and shown title.
 */
package br.com.selvevel.smartradio;

public class SurveyOption {

    int id;
    String title;

}

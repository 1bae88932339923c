/*
 * Holds a listener's address as public mutable strings, each starting empty so readers never meet
 * null before assignment.
 */
package br.com.selvevel.smartradio.listener;

/**
 * Classe com os dados do endereço do ouvinte.
 */
public class Address {
    public String postalCode = "";
    public String state = "";
    public String city = "";
    public String neighborhood = "";
    public String street = "";
    public String number = "";
    public String complement = "";
}

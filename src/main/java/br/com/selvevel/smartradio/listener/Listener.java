/*
 * Holds the listener's profile as public mutable fields with empty defaults, plus an Address
 * object created with every instance.
 */
package br.com.selvevel.smartradio.listener;

/**
 * Classe com as informações do ouvinte.
 */
public class Listener {
    public Boolean logged = false;
    public String name = "";
    public String email = "";
    public String cpf = "";
    public String rg = "";
    public String phone = "";
    public String birthday = "";
    public String gender = "";
    public String picture = "";
    public Address address = new Address();
}

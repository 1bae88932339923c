/*
 * Collects now-playing and station details through setters and turns them into a single share
 * text. generalMessage prefers artist and song, then the program with its host, and ends with the
 * hashtag and the station website.
 */
package br.com.selvevel.smartradio;

public class SharingMessageBuilder {
    private String artista;
    private String musica;
    private String programa;
    private String locutor;
    private String nomeEmissora;
    private String websiteEmissora;

    public SharingMessageBuilder() {}

    public void setArtista(String artista) {
        this.artista = artista;
    }

    public void setMusica(String musica) { this.musica = musica; }

    public void setPrograma(String programa) { this.programa = programa; }

    public void setLocutor(String locutor) { this.locutor = locutor; }

    public void setNomeEmissora(String nomeEmissora) { this.nomeEmissora = nomeEmissora; }

    public void setWebsiteEmissora(String website) { this.websiteEmissora = website; }

    public String generalMessage() {
        String message = String.format("Curtindo a %s no meu Android", nomeEmissora);
        Boolean showExclamationPoint = true;

        // Artist and song must both have text and differ, compared before trimming. With
        // nomeEmissora "Rádio X", artista "A" and musica "B" the result is "Curtindo a Rádio X no
        // meu Android: A, B. #curtoradio" followed by a new line with the website.
        if ( artista != null && artista.trim().length() > 0 &&
                musica != null && musica.trim().length() > 0 &&
                artista.equals(musica) == false )
        {
            message += String.format(": %s, %s.", artista.trim(), musica.trim());
            showExclamationPoint = false;
        }
        else if ( programa != null && programa.trim().length() > 0 )
        {
            message += String.format(": %s", programa.trim());

            if ( locutor != null && locutor.trim().length() > 0 ) {
                message += String.format(" com %s", locutor.trim());
            }

            message += ".";
            showExclamationPoint = false;
        }

        // With neither track nor program the text reads "Curtindo a Rádio X no meu Android!
        // #curtoradio".
        if ( showExclamationPoint ) {
            message += "!";
        }

        message += " #curtoradio";
        message += String.format("\n%s", websiteEmissora);

        return message;
    }
}

/*
 * Static helpers shared across the app: building intents for dialing, sharing, e-mail and
 * services, checking connectivity, resolving per-station resources, filling the logged-in listener
 * from a JSON response, showing fixed alert dialogs, formatting publication dates, and masking
 * CPF, date and postal code input as the user types. Several helpers read or write global state in
 * BaseApplication, namely the selected station and the listener, so that state must be set before
 * they are called. startVideoStreaming hands off to VideoPlayer, which plays an optional preroll
 * before the main stream.
 */
package br.com.selvevel.smartradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import br.com.selvevel.smartradio.listener.ProfileActivity;

import com.onesignal.OneSignal;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

    /**
     * Uses ACTION_DIAL, which opens the dialer with the number filled in but does not place the
     * call; FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start it.
     */
    public static Intent getLigarTelefoneIntent(String telefone) {

        Intent discarIntent = new Intent(Intent.ACTION_DIAL);
        discarIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        discarIntent.setData(Uri.parse(String.format("tel:%s", telefone)));

        return discarIntent;
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise the active
     * network must report both connected and available.
     */
    public static boolean isNetworkAvailable(Context context) {

        if (context == null) {

            return false;
        }

        ConnectivityManager connectionManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable())
            return true;

        return false;
    }

    public static void startVideoStreaming(Activity parentActivity) {

        // An empty preroll URL makes VideoPlayer.createVideoIntent skip the preroll screen and
        // open the stream directly with ACTION_VIEW.
        String prerollUrl = BaseApplication.emissoraSelecionada.shouldShowVideoPreroll() ? BaseApplication.emissoraSelecionada.prerollVideo : "";
        // Runs when the preroll ends: it marks the preroll as shown for the station, opens the
        // main stream with an empty preroll (so a plain ACTION_VIEW), then closes the preroll
        // activity through the static instance that VideoPlayer keeps.
        MediaPlayer.OnCompletionListener prerollCompletionListener = new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                BaseApplication.emissoraSelecionada.prerollVideoAppeared = true;
                VideoPlayer.createVideoIntent(BaseApplication.emissoraSelecionada.urlVideo, "", parentActivity, null);

                if (VideoPlayer.prerollVideo != null)
                    VideoPlayer.prerollVideo.finish();
            }
        };

        VideoPlayer.createVideoIntent(BaseApplication.emissoraSelecionada.urlVideo, prerollUrl, parentActivity, prerollCompletionListener);
    }

    /**
     * With several stations the station id is appended, so fileName "logo" for station id 3 looks
     * up "logo_3"; getIdentifier returns 0 when no such resource exists, the same value this
     * method returns when no station is selected.
     */
    public static int getResourceIdWithPrefixAndType(Context context, String fileName, String type) {

        if (BaseApplication.emissoraSelecionada == null)
            return 0;

        if (BaseApplication.multiplasEmissoras())
            return context.getResources().getIdentifier(fileName + "_" + BaseApplication.emissoraSelecionada.id, type, context.getPackageName());
        else
            return context.getResources().getIdentifier(fileName, type, context.getPackageName());
    }

    /**
     * Gera um intent para envio de e-mail nomal.
     *
     * @param destinatario O e-mail do destinatário
     * @param assunto Assunto do e-mail
     * @param corpo Mensagem do e-mail
     * @return - Intent para preparar o envio de email
     */
    public static Intent getEmailIntent(String destinatario, String assunto, String corpo) {

        // Starts from the plain share intent; the rfc822 type then narrows the chooser to e-mail
        // apps, and the body travels as EXTRA_TEXT. EXTRA_EMAIL takes an array of addresses, so
        // the single recipient is wrapped in one.
        Intent emailIntent = getIntentCompartilhamento(corpo, assunto);

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { destinatario });

        return emailIntent;
    }

    public static Intent getIntentCompartilhamento(String texto, String assunto) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, texto);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, assunto);

        return sendIntent;
    }

    /**
     * Returns true only when a listener exists and is marked logged; otherwise it shows the login
     * prompt and returns false, so callers should stop the guarded action.
     */
    public static Boolean checkListenerLogin(Context context) {

        if (BaseApplication.listener == null || !BaseApplication.listener.logged) {

            showNeedLoginAlert(context);
            return false;
        }

        return true;
    }

    private static void showNeedLoginAlert(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Conectar opens ProfileActivity, and Cancelar only dismisses the dialog.
        builder.setPositiveButton("Conectar", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(context, ProfileActivity.class);
                context.startActivity(intent);
            }
        });

        builder.setNeutralButton("Cancelar", null);
        builder.setTitle("Conecte-se para acessar esse recurso");
        builder.show();
    }

    /**
     * Parses a listener response and copies its attributes into BaseApplication.listener. A
     * missing data object throws JSONException, which is logged and leaves the listener unchanged.
     * The OneSignal listener-id tag is sent before the attributes check, so it goes out even when
     * attributes is absent, and logged is set to true only after the attributes were read.
     */
    public static void getListenerInfo(String responseText) {

        try {

            JSONObject responseJson = new JSONObject(responseText);
            JSONObject attributes = responseJson.getJSONObject("data").optJSONObject("attributes");

            OneSignal.sendTag("listener-id", responseJson.getJSONObject("data").optString("id"));

            if (attributes == null)
                return;

            // Writes into the existing BaseApplication.listener object and its address without
            // creating either.
            BaseApplication.listener.picture = checkProfileInfo(attributes.optString("picture"));
            BaseApplication.listener.name = checkProfileInfo(attributes.optString("name"));
            BaseApplication.listener.email = checkProfileInfo(attributes.optString("email"));
            BaseApplication.listener.cpf = checkProfileInfo(attributes.optString("cpf"));
            BaseApplication.listener.rg = checkProfileInfo(attributes.optString("rg"));
            BaseApplication.listener.phone = checkProfileInfo(attributes.optString("mobile-number"));
            BaseApplication.listener.birthday = checkProfileInfo(attributes.optString("birthdate"));

            JSONObject address = attributes.optJSONObject("address");

            if (address != null) {

                BaseApplication.listener.address.postalCode = checkProfileInfo(address.optString("postal-code"));
                BaseApplication.listener.address.state = checkProfileInfo(address.optString("state"));
                BaseApplication.listener.address.city = checkProfileInfo(address.optString("city"));
                BaseApplication.listener.address.neighborhood = checkProfileInfo(address.optString("neighborhood"));
                BaseApplication.listener.address.street = checkProfileInfo(address.optString("street"));
                BaseApplication.listener.address.number = checkProfileInfo(address.optString("number"));
                BaseApplication.listener.address.complement = checkProfileInfo(address.optString("complement"));
            }

            // male and female map to Masculino and Feminino, and any other non-empty value maps to
            // Outro; an absent or empty gender keeps the previous value.
            if (attributes.optString("gender").equals("male"))
                BaseApplication.listener.gender = "Masculino";
            else if (attributes.optString("gender").equals("female"))
                BaseApplication.listener.gender = "Feminino";
            else if (!attributes.optString("gender").equals(""))
                BaseApplication.listener.gender = "Outro";

            BaseApplication.listener.logged = true;
        }
        catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Normalizes absent and JSON-null values: optString gives an empty string for a missing key
     * and the text "null" for a JSON null, and both are stored as empty.
     */
    private static String checkProfileInfo(String value) {

        if (isNullOrEmpty(value) || value.equals("null"))
            return "";

        return value;
    }

    public static void mostrarAlertDialogErroComunicacao(Context context) {

        mostrarAlertDialogBotaoOK(
                context,
                "Erro de comunicação",
                "Verifique sua conexão e tente novamente.");
    }

    public static void mostrarAlertDialogErroNoServidor(Context context) {

        mostrarAlertDialogBotaoOK(
                context,
                "Erro no servidor",
                "Tente novamente mais tarde.");
    }

    /**
     * The dialog cannot be cancelled with back or an outside tap, so OK is the only way out, and
     * OK ends the whole process with System.exit(0); both error dialogs above therefore close the
     * app.
     */
    private static void mostrarAlertDialogBotaoOK(Context context, String titulo, String mensagem) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(titulo)
                .setMessage(mensagem)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        System.exit(0);
                    }
                });

        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Turns an implicit service intent into an explicit one by copying it and setting the
     * component of the first service that resolves it, then starts that component. If no service
     * matches, matches.get(0) throws IndexOutOfBoundsException before anything starts.
     */
    public static void iniciarServico(Context context, Intent implicitIntent) {

        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentServices(implicitIntent, 0);
        final ResolveInfo serviceInfo = matches.get(0);
        final String pack = serviceInfo.serviceInfo.packageName;
        final String clsName = serviceInfo.serviceInfo.name;
        final ComponentName cn = new ComponentName(pack, clsName);
        final Intent serviceIntent = new Intent(implicitIntent);
        serviceIntent.setComponent(cn);

        context.startService(serviceIntent);
    }

    public static Uri getUriFromString(String url) {

        if (!url.contains("http://") && !url.contains("https://"))
            return Uri.parse("http://" + url);

        return Uri.parse(url);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets LauncherActivity start from an application or service context.
     */
    public static void reloadLauncherActivity(Context context) {

        Intent intent = new Intent(context, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Today and yesterday take priority over the full form; otherwise the result is the day, the
     * month name in Portuguese capitals and the 24-hour time, each number padded to two digits,
     * e.g. 5 March at 14:07 gives "05 DE MARÇO | 14:07".
     */
    public static String formatDate(Calendar cal) {

        if(publishedToday(cal))
            return "HOJE";

        if(publishedYesterday(cal))
            return "ONTEM";

        String mes = "";

        switch (cal.get(Calendar.MONTH)){
            case Calendar.JANUARY:
                mes = "JANEIRO";
                break;
            case Calendar.FEBRUARY:
                mes = "FEVEREIRO";
                break;
            case Calendar.MARCH:
                mes = "MARÇO";
                break;
            case Calendar.APRIL:
                mes = "ABRIL";
                break;
            case Calendar.MAY:
                mes = "MAIO";
                break;
            case Calendar.JUNE:
                mes = "JUNHO";
                break;
            case Calendar.JULY:
                mes = "JULHO";
                break;
            case Calendar.AUGUST:
                mes = "AGOSTO";
                break;
            case Calendar.SEPTEMBER:
                mes = "SETEMBRO";
                break;
            case Calendar.OCTOBER:
                mes = "OUTUBRO";
                break;
            case Calendar.NOVEMBER:
                mes = "NOVEMBRO";
                break;
            case Calendar.DECEMBER:
                mes = "DEZEMBRO";
                break;
        }

        String data = (cal.get(Calendar.DATE) < 10 ? "0" : "") + cal.get(Calendar.DATE);
        data += " DE ";
        data += mes;
        data += " | ";
        data += (cal.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + cal.get(Calendar.HOUR_OF_DAY);
        data += ":";
        data += (cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE);

        return data;
    }

    /**
     * Matches on year, month and day only, so the time of day is ignored.
     */
    private static Boolean publishedToday(Calendar cal){

        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        return cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == now.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH);
    }

    private static Boolean publishedYesterday(Calendar cal){

        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        // True only for the day before today, across a month or year change too.
        now.add(Calendar.DAY_OF_MONTH, -1);
        return cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == now.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH);
    }

    public static Boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Builds a watcher that rewrites the field on every change into the mask for type (cpf, date
     * or postalCode) and places the cursor after the last typed digit. current holds the last text
     * the watcher wrote. Calling setText inside onTextChanged fires the watcher again, and the
     * equality check stops that second call from reformatting. Any other type leaves only the
     * digits.
     */
    public static TextWatcher createMask(final EditText editText, final String type) {
        return new TextWatcher() {

            private String current = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(current)) {

                    int cursorPosition;
                    // Only digits are kept, so the mask characters and padding spaces are rebuilt
                    // from scratch each time.
                    String text = s.toString().replaceAll("[^\\d]", "");
                    String previousText = current.replaceAll("[^\\d]", "");

                    cursorPosition = text.length();
                    // Equal digit strings mean the user removed a mask character or space rather
                    // than a digit, so the cursor goes one place back.
                    if (text.equals(previousText))
                        cursorPosition--;

                    switch (type) {
                        case "cpf":
                            // Adds one position for each separator before the cursor, one per full
                            // group of three digits up to nine, e.g. 4 digits give 4 plus 1 = 5,
                            // just after "123.4" in "123.4  .   -  ".
                            for (int i = 3; i <= text.length() && i < 10; i+=3)
                                cursorPosition++;

                            text = setCpfMask(text);
                            break;

                        case "date":
                            // Adds a slash after 2 and after 4 digits, e.g. 3 digits give 3 plus 1
                            // = 4, just after "12/3".
                            for (int i = 2; i <= text.length() && i < 5; i+=2)
                                cursorPosition++;

                            text = setDateMask(text);
                            break;

                        case "postalCode":
                            // The hyphen counts once five digits are typed.
                            if (text.length() >= 5)
                                cursorPosition++;

                            text = setPostalCodeMask(text);
                            break;
                    }

                    current = text;

                    editText.setText(current);
                    // Clamped to the text bounds because the decrement above can go below zero and
                    // the count can exceed the masked length when extra digits are cut off.
                    if (cursorPosition < 0) cursorPosition = 0;
                    editText.setSelection(cursorPosition >= current.length() ? current.length() : cursorPosition);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        };
    }

    /**
     * Fewer than 11 digits are right-padded with spaces so the fixed substrings stay in range, and
     * more than 11 are cut to 11, e.g. "12345678901" becomes "123.456.789-01".
     */
    private static String setCpfMask(String text) {

        if (text.length() < 11)
            text = String.format("%-11s", text);
        else
            text = String.format(Locale.getDefault(), "%s", text.substring(0, 11));

        return String.format(Locale.getDefault(), "%s.%s.%s-%s", text.substring(0, 3), text.substring(3, 6), text.substring(6, 9), text.substring(9, 11));
    }

    /**
     * A partial date is padded to 8 characters. With 8 digits the parts are clamped: a month above
     * 12 becomes 12, and the year is kept between 100 years before the current year and the
     * current year, so 2999 becomes the current year. The day is limited to the calendar's actual
     * maximum once that month and year are set. Digits after the eighth are dropped.
     */
    private static String setDateMask(String text) {

        Calendar now = Calendar.getInstance();

        if (text.length() < 8)
            text = String.format("%-8s", text);
        else {

            int day = Integer.parseInt(text.substring(0, 2));
            int month = Integer.parseInt(text.substring(2, 4));
            int year = Integer.parseInt(text.substring(4, 8));

            month = (month <= 12) ? month : 12;

            now.set(Calendar.MONTH, month-1);

            year = (year >= now.get(Calendar.YEAR) - 100) ? year : now.get(Calendar.YEAR)-100;
            year = (year <= now.get(Calendar.YEAR)) ? year : now.get(Calendar.YEAR);

            now.set(Calendar.YEAR, year);

            day = (day <= now.getActualMaximum(Calendar.DAY_OF_MONTH)) ? day : now.getActualMaximum(Calendar.DAY_OF_MONTH);

            text = String.format(Locale.getDefault(), "%02d%02d%02d", day, month, year);
        }

        return String.format("%s/%s/%s", text.substring(0, 2), text.substring(2, 4), text.substring(4, 8));
    }

    /**
     * Pads to 8 characters and splits them 5 and 3, e.g. "01310100" becomes "01310-100"; digits
     * after the eighth are dropped.
     */
    private static String setPostalCodeMask(String text) {

        if (text.length() < 8)
            text = String.format("%-8s", text);

        return String.format(Locale.getDefault(), "%s-%s", text.substring(0, 5), text.substring(5, 8));
    }
}

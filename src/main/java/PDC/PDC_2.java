package PDC;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Form with four inputs whose last accepted values persist in record store storedDataStr as
 * records 1 to 4, recomputed after every edit.
 */
public class PDC_2 extends MIDlet implements ItemStateListener, CommandListener {

    private static String storedDataStr = "Valeurs";
    private RecordStore storedData;
    private Display display;
    private Form form;
    private TextField focale;
    private TextField constante;
    private TextField ouverture;
    private TextField distance;
    private StringItem hyperfocale;
    private StringItem distanceMin;
    private StringItem distanceMax;
    private StringItem PDC;
    private Command exitCommand;
    private Command computeCommand;
    private Command aPropos;
    private Alert aProposAlert;

    public void startApp() {
        // startApp runs again after each resume from pause, so the UI and store are built only on
        // the first call.
        if (display == null) {
            display = Display.getDisplay(this);
            Item[] item = new Item[8];
            // definition des zones de saisie
            // constructeur de TextField :
            //   - le label
            //   - le texte par defaut
            //   - le nombre max de caracteres
            //   - le type d'entree (constantes de la classe TextField)
            focale = new TextField("Focale [mm]", "100", 3, TextField.NUMERIC);
            constante = new TextField("Constante de netteté [k]", "0.019", 5, TextField.DECIMAL);
            ouverture = new TextField("Ouverture", "8", 3, TextField.DECIMAL);
            distance = new TextField("Distance du sujet [m]", "5", 3, TextField.DECIMAL);
            // definition des zones d'affichage
            // constructeur de StringItem :
            //   - le label
            //   - le texte par defaut
            hyperfocale = new StringItem("Hyperfocale : ", "");
            distanceMin = new StringItem("Distance min : ", "");
            distanceMax = new StringItem("Distance max : ", "");
            PDC = new StringItem("PDC : ", "");
            // accès à l'enregistrement
            try {
                // ouverture de l'enregistrement
                //    - son nom
                //    - s'il doit etre créé si besoin
                storedData = RecordStore.openRecordStore(storedDataStr, true);
                // si l'enregistrement existe...
                if (storedData.getNumRecords() != 0) {
                    // ...remplissage des TextFields avec les valeurs enregistrées
                    focale.setString(new String(storedData.getRecord(1)));
                    constante.setString(new String(storedData.getRecord(2)));
                    ouverture.setString(new String(storedData.getRecord(3)));
                    distance.setString(new String(storedData.getRecord(4)));
                } else {
                    // ...sinon création de nouveaux enregistrements pour stocker
                    // chaque variable.
                    // Keep these adds in this order: on a new store they get ids 1 to 4, which
                    // every getRecord and setRecord call uses for focale, constante, ouverture and
                    // distance.
                    storedData.addRecord(focale.getString().getBytes(),0,focale.getString().getBytes().length);
                    storedData.addRecord(constante.getString().getBytes(),0,constante.getString().getBytes().length);
                    storedData.addRecord(ouverture.getString().getBytes(),0,ouverture.getString().getBytes().length);
                    storedData.addRecord(distance.getString().getBytes(),0,distance.getString().getBytes().length);
                }
            } catch (RecordStoreException e) {
            }
            // initialisation de l'interface
            item[0] = focale;
            item[1] = constante;
            item[2] = ouverture;
            item[3] = distance;
            item[4] = hyperfocale;
            item[5] = distanceMin;
            item[6] = distanceMax;
            item[7] = PDC;
            form = new Form("PDC", item);
            form.setTitle("Hyperfocale et PDC");
            exitCommand = new Command("Sortie", Command.EXIT, 0);
            aPropos = new Command("À propos", Command.SCREEN, 1);
            computeCommand = new Command("Calculer", Command.SCREEN, 1);
            aProposAlert = new Alert("À propos...","Hyperfocale et PDC\n"+
                                                   "Un petit midlet photograhique bien utile... \n"+
                                                   "par Mathis ;o}",
                                     null, AlertType.INFO);
            aProposAlert.setTimeout(Alert.FOREVER);
            form.addCommand(exitCommand);
            form.addCommand(aPropos);
            form.addCommand(computeCommand);
            // Every edit triggers computePDC, which also rewrites all four records.
            form.setItemStateListener(this);
            form.setCommandListener(this);
            // calcul initial
            computePDC();
            // affichage
            display.setCurrent(form);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    // traitement des commandes
    public void commandAction(Command command,Displayable displayable) {
        // Only the form's commands are handled; the alert returns to the form when dismissed.
        if (displayable == form) {
            if (command == exitCommand) {
                display.setCurrent(null);
                destroyApp(true);
                notifyDestroyed();
            }else if (command == computeCommand) computePDC();
            else  if (command == aPropos) display.setCurrent(aProposAlert);
        }
    }

    public void itemStateChanged(Item item) {
        computePDC();
    }

    // vérification des entrées
    public void checkInputs() {
        // An empty, non-positive or unfinished field (a lone "-" or ".") falls back to its stored
        // value, which passed this same check or was a positive default, so afterwards all four
        // fields are positive.
        try {
            if ((focale.size()==0)||!positive(focale.getString())) {
                focale.setString(new String(storedData.getRecord(1)));
            };
            if ((constante.size()==0)||!positive(constante.getString())) {
                constante.setString(new String(storedData.getRecord(2)));
            };
            if ((ouverture.size()==0)||!positive(ouverture.getString())) {
                ouverture.setString(new String(storedData.getRecord(3)));
            };
            if ((distance.size()==0)||!positive(distance.getString())) {
                distance.setString(new String(storedData.getRecord(4)));
            };
            // stockage des nouvelles valeurs
            storedData.setRecord(1,focale.getString().getBytes(),0,focale.getString().getBytes().length);
            storedData.setRecord(2,constante.getString().getBytes(),0,constante.getString().getBytes().length);
            storedData.setRecord(3,ouverture.getString().getBytes(),0,ouverture.getString().getBytes().length);
            storedData.setRecord(4,distance.getString().getBytes(),0,distance.getString().getBytes().length);
        } catch (RecordStoreException e) {
        }

    }

    // vrai si le texte est un nombre positif
    private static boolean positive(String text) {
        try {
            return Double.parseDouble(text) > 0.0;
        } catch (NumberFormatException e) {
            // A lone sign or point, allowed while a NUMERIC or DECIMAL field is typed, is no number.
            return false;
        }
    }

    // calcul de la PDC
    private void computePDC() {
        // Must run first so each parse below reads a positive value.
        checkInputs();
        double _focale = Double.parseDouble(focale.getString());
        double _constante = Double.parseDouble(constante.getString());
        double _ouverture = Double.parseDouble(ouverture.getString());
        double _distance = Double.parseDouble(distance.getString());
        // Focale and k in mm give f²/(k·N) in mm, and /1000 gives metres: 100²/(0.019·8·1000) =
        // 65.79 m, near 65.79·5/70.79 = 4.65 m, far 65.79·5/60.79 = 5.41 m, PDC 0.76 m.
        // calcul de l'hyperfocale
        double _hyperfocale = _focale * _focale / (_constante * _ouverture * 1000);
        // calcul de la distance minimale
        double _distanceMin = _hyperfocale * _distance / (_hyperfocale + _distance);
        // calcul de la distance maximale
        double _distanceMax = _hyperfocale * _distance / (_hyperfocale - _distance);
        //  calcul de la PDC
        double _PDC = _distanceMax-_distanceMin;
        // affichage des résultats
        hyperfocale.setText(formatDistance(_hyperfocale));
        distanceMin.setText(formatDistance(_distanceMin));
        distanceMax.setText(formatDistance(_distanceMax));
        PDC.setText(formatDistance(_PDC));
    }

    // garde au plus les premiers caracteres du texte
    private static String leading(String text, int count) {
        // Cuts without rounding.
        return text.length() > count ? text.substring(0, count) : text;
    }

    /**
     * Negative or above 9999 (infinite included) prints "infinie..."; otherwise picks mm, cm or m
     * and keeps 4 leading characters, or the whole metres above 99.
     */
    public String formatDistance(double xDistance) {
        String retval = "";
        if (xDistance < 0 || xDistance > 9999) {
            retval = "infinie...";
        } else {
            if (xDistance < 0.01) {
                // For example 0.0054 gives "5.4 mm".
                retval = leading(String.valueOf(xDistance * 1000), 4) + " mm";
            } else if (xDistance < 1) {
                retval = leading(String.valueOf(xDistance * 100), 4) + " cm";
            } else if (xDistance > 99) {
                // Whole metres above 99, so 123.4 gives "123 m" and 1052.6 "1052 m", with no point.
                retval = (int) xDistance + " m";
            } else {
                // Truncates, so 65.789 shows as "65.7 m".
                retval = leading(String.valueOf(xDistance), 4) + " m";
            }
        }
        return retval;
    }
}

/*
 * Keeps the table of provinces and municipalities in one volatile list, first built from BUILT_IN
 * with each municipality code derived from its name. Every lookup reads that list once and matches
 * province codes exactly and names after TextUtils.normalize. saveOverrides and loadSaved rebuild
 * the table by merging server JSON over a fresh built-in copy and swap it in whole. SessionManager
 * calls loadSaved when it is created, so the saved overrides are in place before later lookups.
 * saveOverrides also stores the raw JSON, which the next start merges again.
 */
package com.valvivan.job.data;

import android.content.Context;

import com.valvivan.job.util.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Provincias y municipios de Cuba (15 provincias y el municipio especial Isla de la Juventud).
 * Province codes are the three-letter codes ("HAB"), "IJ" for Isla de la Juventud. A municipality
 * code is the province code, a dash and the name in lower case without accents, words joined by
 * dashes: "HAB-playa", "HAB-plaza-de-la-revolucion". Names are matched ignoring case, accents and
 * extra spaces. Unknown input gives "" (or an empty array), never null.
 */
public final class CubaCatalog {

    /**
     * The raw override JSON is stored as one string under KEY_OVERRIDES in this file.
     */
    private static final String PREFS = "valvivan_catalogs";
    private static final String KEY_OVERRIDES = "overrides";

    /** Each row: code, province name, then its municipalities. West to east. */
    private static final String[][] BUILT_IN = {
            {"PRI", "Pinar del Río", "Consolación del Sur", "Guane", "La Palma", "Los Palacios", "Mantua",
                    "Minas de Matahambre", "Pinar del Río", "San Juan y Martínez", "San Luis", "Sandino",
                    "Viñales"},
            {"ART", "Artemisa", "Alquízar", "Artemisa", "Bahía Honda", "Bauta", "Caimito", "Candelaria",
                    "Guanajay", "Güira de Melena", "Mariel", "San Antonio de los Baños", "San Cristóbal"},
            {"HAB", "La Habana", "Arroyo Naranjo", "Boyeros", "Centro Habana", "Cerro", "Cotorro",
                    "Diez de Octubre", "Guanabacoa", "La Habana del Este", "La Habana Vieja", "La Lisa",
                    "Marianao", "Playa", "Plaza de la Revolución", "Regla", "San Miguel del Padrón"},
            {"MAY", "Mayabeque", "Batabanó", "Bejucal", "Güines", "Jaruco", "Madruga", "Melena del Sur",
                    "Nueva Paz", "Quivicán", "San José de las Lajas", "San Nicolás", "Santa Cruz del Norte"},
            {"MAT", "Matanzas", "Calimete", "Cárdenas", "Ciénaga de Zapata", "Colón", "Jagüey Grande",
                    "Jovellanos", "Limonar", "Los Arabos", "Martí", "Matanzas", "Pedro Betancourt", "Perico",
                    "Unión de Reyes"},
            {"CFG", "Cienfuegos", "Abreus", "Aguada de Pasajeros", "Cienfuegos", "Cruces", "Cumanayagua",
                    "Lajas", "Palmira", "Rodas"},
            {"VCL", "Villa Clara", "Caibarién", "Camajuaní", "Cifuentes", "Corralillo", "Encrucijada",
                    "Manicaragua", "Placetas", "Quemado de Güines", "Ranchuelo", "Remedios", "Sagua la Grande",
                    "Santa Clara", "Santo Domingo"},
            {"SSP", "Sancti Spíritus", "Cabaiguán", "Fomento", "Jatibonico", "La Sierpe", "Sancti Spíritus",
                    "Taguasco", "Trinidad", "Yaguajay"},
            {"CAV", "Ciego de Ávila", "Baraguá", "Bolivia", "Chambas", "Ciego de Ávila", "Ciro Redondo",
                    "Florencia", "Majagua", "Morón", "Primero de Enero", "Venezuela"},
            {"CAM", "Camagüey", "Camagüey", "Carlos Manuel de Céspedes", "Esmeralda", "Florida", "Guáimaro",
                    "Jimaguayú", "Minas", "Najasa", "Nuevitas", "Santa Cruz del Sur", "Sibanicú",
                    "Sierra de Cubitas", "Vertientes"},
            {"LTU", "Las Tunas", "Amancio", "Colombia", "Jesús Menéndez", "Jobabo", "Las Tunas", "Majibacoa",
                    "Manatí", "Puerto Padre"},
            {"HOL", "Holguín", "Antilla", "Báguanos", "Banes", "Cacocum", "Calixto García", "Cueto",
                    "Frank País", "Gibara", "Holguín", "Mayarí", "Moa", "Rafael Freyre", "Sagua de Tánamo",
                    "Urbano Noris"},
            {"GRA", "Granma", "Bartolomé Masó", "Bayamo", "Buey Arriba", "Campechuela", "Cauto Cristo",
                    "Guisa", "Jiguaní", "Manzanillo", "Media Luna", "Niquero", "Pilón", "Río Cauto", "Yara"},
            {"SCU", "Santiago de Cuba", "Contramaestre", "Guamá", "Mella", "Palma Soriano", "San Luis",
                    "Santiago de Cuba", "Segundo Frente", "Songo-La Maya", "Tercer Frente"},
            {"GUA", "Guantánamo", "Baracoa", "Caimanera", "El Salvador", "Guantánamo", "Imías", "Maisí",
                    "Manuel Tames", "Niceto Pérez", "San Antonio del Sur", "Yateras"},
            {"IJ", "Isla de la Juventud", "Isla de la Juventud"},
    };

    /**
     * municipalityNames and municipalityCodes are parallel arrays: codes[i] belongs to names[i].
     * builtIn and merge both fill them to the same length.
     */
    private static final class Province {
        final String code;
        final String name;
        final String[] municipalityNames;
        final String[] municipalityCodes;

        Province(String code, String name, String[] municipalityNames, String[] municipalityCodes) {
            this.code = code;
            this.name = name;
            this.municipalityNames = municipalityNames;
            this.municipalityCodes = municipalityCodes;
        }
    }

    /** Replaced as a whole when overrides arrive, so readers always see one consistent table. */
    private static volatile List<Province> provinces = builtIn();

    private CubaCatalog() {}

    // ----- Consultas -----

    public static String[] provinceNames() {
        // Reads the volatile field once, so a swap during the loop cannot mix two tables within
        // one call.
        List<Province> all = provinces;
        String[] out = new String[all.size()];
        for (int i = 0; i < out.length; i++) out[i] = all.get(i).name;
        return out;
    }

    /** Same order as {@link #provinceNames()}. */
    public static String[] provinceCodes() {
        List<Province> all = provinces;
        String[] out = new String[all.size()];
        for (int i = 0; i < out.length; i++) out[i] = all.get(i).code;
        return out;
    }

    public static String provinceName(String provinceCode) {
        // Province codes are compared exactly and case-sensitively, so "hab" gives "".
        Province p = byCode(provinces, provinceCode);
        return p == null ? "" : p.name;
    }

    public static String provinceCodeByName(String provinceName) {
        // A blank or null name normalizes to empty and returns "" at once rather than being
        // compared with the names.
        String wanted = TextUtils.normalize(provinceName);
        if (wanted.isEmpty()) return "";
        for (Province p : provinces) {
            if (TextUtils.normalize(p.name).equals(wanted)) return p.code;
        }
        return "";
    }

    public static boolean isValidProvince(String provinceCode) {
        return byCode(provinces, provinceCode) != null;
    }

    /** Municipality names of the province; an empty array for an unknown province. */
    public static String[] municipalities(String provinceCode) {
        Province p = byCode(provinces, provinceCode);
        // Returns a copy, so callers cannot change the shared array.
        return p == null ? new String[0] : p.municipalityNames.clone();
    }

    public static String municipalityCode(String provinceCode, String municipalityName) {
        Province p = byCode(provinces, provinceCode);
        // The index is found by normalized name and then used in the parallel codes array. For
        // example, ("HAB", "plaza de la revolucion") finds "Plaza de la Revolución" and gives
        // "HAB-plaza-de-la-revolucion".
        int i = p == null ? -1 : indexOfName(p, municipalityName);
        return i < 0 ? "" : p.municipalityCodes[i];
    }

    public static String municipalityName(String provinceCode, String municipalityCode) {
        Province p = byCode(provinces, provinceCode);
        // Unlike name lookups, municipality codes are compared exactly, not normalized.
        if (p == null || municipalityCode == null) return "";
        for (int i = 0; i < p.municipalityCodes.length; i++) {
            if (p.municipalityCodes[i].equals(municipalityCode)) return p.municipalityNames[i];
        }
        return "";
    }

    /** True only when the name is one of that province's municipalities. */
    public static boolean isValidMunicipality(String provinceCode, String municipalityName) {
        Province p = byCode(provinces, provinceCode);
        return p != null && indexOfName(p, municipalityName) >= 0;
    }

    // ----- Catálogo del servidor -----

    /**
     * Applies the catalog sent by the backend (action listCatalogs) over the built-in one and
     * keeps it in app-private SharedPreferences for the next start. Expected shape:
     * {"provinces":[{"code":"HAB","name":"La Habana","municipalities":[{"code":"HAB-playa",
     * "name":"Playa"}, ...]}, ...]}; a municipality may also be a plain name, whose code is then
     * derived as above. Provinces not sent keep their built-in data; unknown keys are ignored.
     */
    public static void saveOverrides(Context context, JSONObject catalogs) {
        // Without a provinces array nothing changes and nothing is saved.
        if (catalogs == null || catalogs.optJSONArray("provinces") == null) return;
        provinces = merge(catalogs);
        // Stores the JSON as received, not the merged table, so the next start merges it again
        // over the built-in data.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_OVERRIDES, catalogs.toString()).apply();
    }

    /** Loads overrides saved by an earlier run. Called once by SessionManager at start. */
    static void loadSaved(Context context) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_OVERRIDES, null);
        if (saved == null) return;
        try {
            // Malformed saved JSON throws here, and the catch keeps the built-in table.
            provinces = merge(new JSONObject(saved));
        } catch (Exception e) {
            // Se mantiene el catálogo incorporado.
        }
    }

    private static List<Province> merge(JSONObject catalogs) {
        // Starting from a fresh built-in copy means overrides never pile up across calls. A
        // province missing from the latest JSON goes back to its built-in data.
        List<Province> out = builtIn();
        JSONArray list = catalogs.optJSONArray("provinces");
        if (list == null) return out;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            String code = o.optString("code", "").trim();
            // Entries without a code cannot be matched or added, so they are skipped.
            if (code.isEmpty()) continue;
            Province old = byCode(out, code);
            String name = o.optString("name", "").trim();
            if (name.isEmpty()) {
                // A new province needs a name. A known one keeps its old name when none is sent.
                if (old == null) continue;
                name = old.name;
            }
            // By default a known province keeps its municipalities and a new one starts with none.
            String[] names = old == null ? new String[0] : old.municipalityNames;
            String[] codes = old == null ? new String[0] : old.municipalityCodes;
            JSONArray ms = o.optJSONArray("municipalities");
            // A missing or empty municipalities array leaves the list as it was.
            if (ms != null && ms.length() > 0) {
                List<String> newNames = new ArrayList<>();
                List<String> newCodes = new ArrayList<>();
                for (int j = 0; j < ms.length(); j++) {
                    JSONObject m = ms.optJSONObject(j);
                    // optJSONObject gives null for a plain-string element, and optString(j) then
                    // reads the string as the name.
                    String mName = (m != null ? m.optString("name", "") : ms.optString(j, "")).trim();
                    if (mName.isEmpty()) continue;
                    String mCode = m != null ? m.optString("code", "").trim() : "";
                    newNames.add(mName);
                    newCodes.add(mCode.isEmpty() ? derivedCode(code, mName) : mCode);
                }
                // If every entry was blank, the old list stays instead of being emptied.
                if (!newNames.isEmpty()) {
                    names = newNames.toArray(new String[0]);
                    codes = newCodes.toArray(new String[0]);
                }
            }
            Province updated = new Province(code, name, names, codes);
            // Known provinces are replaced at their position; new ones are appended after the
            // built-in rows, after "IJ".
            if (old == null) out.add(updated);
            else out.set(out.indexOf(old), updated);
        }
        return out;
    }

    // ----- Internos -----

    private static List<Province> builtIn() {
        List<Province> out = new ArrayList<>();
        for (String[] row : BUILT_IN) {
            // Skips the code and the province name; the "IJ" row has length 3 and so gets one
            // municipality.
            String[] names = new String[row.length - 2];
            String[] codes = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = row[i + 2];
                codes[i] = derivedCode(row[0], names[i]);
            }
            out.add(new Province(row[0], row[1], names, codes));
        }
        return out;
    }

    /** "HAB" + "Plaza de la Revolución" gives "HAB-plaza-de-la-revolucion". */
    private static String derivedCode(String provinceCode, String municipalityName) {
        // Runs of characters other than lowercase letters and digits become one dash, and leading
        // or trailing dashes are dropped: "Songo-La Maya" in "SCU" gives "SCU-songo-la-maya".
        String slug = TextUtils.normalize(municipalityName).replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        return provinceCode + "-" + slug;
    }

    private static Province byCode(List<Province> all, String code) {
        // A null or empty code matches no province.
        if (code == null || code.isEmpty()) return null;
        for (Province p : all) {
            if (p.code.equals(code)) return p;
        }
        return null;
    }

    private static int indexOfName(Province p, String municipalityName) {
        String wanted = TextUtils.normalize(municipalityName);
        // An empty normalized name returns -1 rather than matching a name that normalizes to
        // empty.
        if (wanted.isEmpty()) return -1;
        for (int i = 0; i < p.municipalityNames.length; i++) {
            if (TextUtils.normalize(p.municipalityNames[i]).equals(wanted)) return i;
        }
        return -1;
    }
}

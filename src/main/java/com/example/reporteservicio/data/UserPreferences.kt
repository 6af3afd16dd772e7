/*
 * Keeps an Android service app's data in one private SharedPreferences file: the user's name and
 * role, a customer set, a customer-to-model-to-series equipment tree stored as one JSON object,
 * and many JSON-array lists such as notes, preventive visits, service history, checklist
 * templates, unit data and reports. List sections share a cycle. A loader parses the stored string
 * and falls back to an empty JSON value on any error, a reader maps objects to data classes with
 * defaults, and a writer trims text. Add, update and remove rewrite the whole string and return
 * the reloaded list. exportToJson and importFromJson move every key as one document.
 */
package com.example.reporteservicio.data

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores the assigned user's name/role and the company's catalog of
 * customers and derived equipment (with series numbers), persisted
 * in SharedPreferences.
 */
class UserPreferences(context: Context) {

    /**
     * Every getter and loader reads through this handle on each call, with no values cached in
     * fields. A change made with apply() is therefore visible to the very next read in the
     * process, even before it reaches disk.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Both are null until saveUser or importFromJson writes them; importFromJson stores them
     * untrimmed.
     */
    val name: String? get() = prefs.getString(KEY_NAME, null)
    val role: String? get() = prefs.getString(KEY_ROLE, null)

    /**
     * Blank or whitespace-only values count as missing, so a role saved as spaces still leaves the
     * device unconfigured.
     */
    fun isConfigured(): Boolean = !name.isNullOrBlank() && !role.isNullOrBlank()

    /** Clears all stored data on this device. */
    fun clearAll() {
        // Removes every key in the file, including the user, the equipment tree and all report
        // lists. There is no partial reset, and the next reads return the same defaults as a file
        // that was never written.
        prefs.edit().clear().apply()
    }

    /**
     * Only the name is trimmed; the role is stored exactly as passed. Both go through one editor,
     * so they are applied together.
     */
    fun saveUser(name: String, role: String) {
        prefs.edit()
            .putString(KEY_NAME, name.trim())
            .putString(KEY_ROLE, role)
            .apply()
    }

    /**
     * Returns a sorted copy of the stored set using ClientesComparator, and an empty list when the
     * key is missing. A string set keeps no insertion order, so sorting is the only order callers
     * get.
     */
    fun getClientes(): List<String> =
        prefs.getStringSet(KEY_CLIENTES, emptySet())?.toList()?.sortedWith(ClientesComparator()) ?: emptyList()

    /** Adds a customer to the catalog (case-insensitive, deduplicated). */
    fun addCliente(name: String): List<String> {
        // Example: with "Acme" stored, addCliente(" acme ") trims to "acme", finds it ignoring
        // case and writes nothing, so the first spelling stays. A blank name is ignored but the
        // current list is still returned.
        val cleaned = name.trim()
        if (cleaned.isEmpty()) return getClientes()
        val current = prefs.getStringSet(KEY_CLIENTES, emptySet()) ?: emptySet()
        val exists = current.any { it.equals(cleaned, ignoreCase = true) }
        if (!exists) {
            // current + cleaned builds a new set, because the set returned by getStringSet must
            // not be modified in place under the SharedPreferences contract.
            prefs.edit().putStringSet(KEY_CLIENTES, current + cleaned).apply()
        }
        return getClientes()
    }

    // --- Equipment by customer ----------------------------------
    // Private structure: { "Customer": { "Model": ["ser1", "ser2"] } }.
    // For compatibility, if a model is stored as a single string (old format),
    // it is read as a list with one series.

    private fun loadEquipos(): JSONObject {
        // The whole tree is one JSON string. A missing key parses as "{}" and any parse error
        // yields an empty object, so callers see no equipment instead of an exception.
        return try {
            JSONObject(prefs.getString(KEY_EQUIPOS, "{}") ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
    }

    // Finds the key within an object ignoring case and surrounding spaces.
    private fun findKey(obj: JSONObject, target: String): String? {
        // Only the target is trimmed; stored keys are compared as written, which matches because
        // addEquipo and renameCliente store trimmed keys. Returns the first match in key iteration
        // order, or null.
        val t = target.trim()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (k.equals(t, ignoreCase = true)) return k
        }
        return null
    }

    /** Full catalog: customer → model → list of series, all sorted. */
    fun getEquiposTodos(): Map<String, Map<String, List<String>>> {
        // Customer order follows the object's key iteration order, while models and series are
        // sorted within each customer.
        val top = loadEquipos()
        val result = LinkedHashMap<String, Map<String, List<String>>>()
        val custs = top.keys()
        while (custs.hasNext()) {
            val cust = custs.next()
            // A customer whose value is not a JSON object is skipped instead of failing the whole
            // read.
            val models = top.optJSONObject(cust) ?: continue
            val modelKeys = ArrayList<String>()
            val ks = models.keys()
            // keys() yields an iterator, so the keys are copied into a list before they can be
            // sorted.
            while (ks.hasNext()) modelKeys.add(ks.next())
            val inner = LinkedHashMap<String, List<String>>()
            // Models and series sort ignoring case, so "acme" comes before "Zeta".
            for (mod in modelKeys.sortedWith(EquiposTodosComparator())) {
                // seriesDe removes case-insensitive duplicates and accepts a model stored as a
                // single string, so every model maps to a list, which is empty for a model
                // recorded without series.
                inner[mod] = seriesDe(models, mod).sortedWith(EquiposTodosSeriesComparator())
            }
            result[cust] = inner
        }
        return result
    }

    /** Models of a customer's equipment, sorted. */
    fun getModelos(cliente: String): List<String> {
        // A blank customer, an unknown one, or a customer whose value is not an object all give an
        // empty list; the lookup ignores case and surrounding spaces.
        if (cliente.isBlank()) return emptyList()
        val top = loadEquipos()
        val key = findKey(top, cliente) ?: return emptyList()
        val models = top.optJSONObject(key) ?: return emptyList()
        val list = ArrayList<String>()
        val ks = models.keys()
        while (ks.hasNext()) list.add(ks.next())
        return list.sortedWith(ModelosComparator())
    }

    /**
     * Builds a fresh mutable list so callers can add or remove series and write it back. Example:
     * an array ["A1", " a1 ", "", "B2"] becomes ["A1", "B2"] because entries are trimmed, blanks
     * are dropped and later duplicates that differ only in case are skipped.
     */
    private fun seriesDe(models: JSONObject, modeloKey: String): MutableList<String> {
        val out = ArrayList<String>()
        val arr = models.optJSONArray(modeloKey)
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val s = arr.optString(i).trim()
                if (s.isNotEmpty() && out.none { it.equals(s, ignoreCase = true) }) out.add(s)
            }
        } else {
            val single = models.optString(modeloKey).trim()
            if (single.isNotEmpty()) out.add(single)
        }
        return out
    }

    /** Series of a model (sorted); empty if it has none. */
    fun getSeries(cliente: String, modelo: String): List<String> {
        // Both lookups ignore case, so getSeries("acme", "x100") finds a customer stored as "Acme"
        // with model "X100". Any miss along the way returns an empty list.
        if (cliente.isBlank() || modelo.isBlank()) return emptyList()
        val top = loadEquipos()
        val ck = findKey(top, cliente) ?: return emptyList()
        val models = top.optJSONObject(ck) ?: return emptyList()
        val mk = findKey(models, modelo) ?: return emptyList()
        return seriesDe(models, mk).sortedWith(SeriesComparator())
    }

    /** Convenience: the only series of the model, or null if it has none or several. */
    fun getSerie(cliente: String, modelo: String): String? =
        getSeries(cliente, modelo).singleOrNull()

    /** Adds a customer-model-series. If series is blank, just records the model. */
    fun addEquipo(cliente: String, modelo: String, serie: String) {
        // Inputs are trimmed first. A blank customer or model makes the call a no-op, while a
        // blank series still records the model with whatever series it already had.
        val c = cliente.trim()
        val m = modelo.trim()
        val s = serie.trim()
        if (c.isEmpty() || m.isEmpty()) return
        // Keeps the customer set in step with the tree; addCliente writes through its own editor
        // before the tree is saved below.
        addCliente(c)
        val top = loadEquipos()
        // An existing customer keeps its stored spelling; a new one is keyed by the trimmed input.
        val ck = findKey(top, c) ?: c
        val models = top.optJSONObject(ck) ?: JSONObject()
        val mk = findKey(models, m)
        val list: MutableList<String> = if (mk != null) seriesDe(models, mk) else ArrayList()
        if (s.isNotEmpty() && list.none { it.equals(s, ignoreCase = true) }) list.add(s)
        // The old model key is removed and the list is put back under the new spelling, so the
        // latest casing wins. Example: customer "Acme" holds {"x100": ["A1"]}. addEquipo("acme",
        // "X100", "a1") skips the duplicate series and leaves {"X100": ["A1"]} under "Acme".
        if (mk != null) models.remove(mk)
        models.put(m, JSONArray(list))
        top.put(ck, models)
        // The whole tree is serialized and stored as one string, replacing the previous value.
        prefs.edit().putString(KEY_EQUIPOS, top.toString()).apply()
    }

    /** Removes one series from a model (if no series remain, removes the model). */
    fun removeSerie(cliente: String, modelo: String, serie: String) {
        // All three values must be non-blank, and an unknown customer or model returns without
        // writing.
        val c = cliente.trim()
        val m = modelo.trim()
        val s = serie.trim()
        if (c.isEmpty() || m.isEmpty() || s.isEmpty()) return
        val top = loadEquipos()
        val ck = findKey(top, c) ?: return
        val models = top.optJSONObject(ck) ?: return
        val mk = findKey(models, m) ?: return
        val list = seriesDe(models, mk)
        // Every case-insensitive match is removed, so "a1" removes a stored "A1".
        list.removeAll { it.equals(s, ignoreCase = true) }
        // When the last series goes, the model key is deleted. The customer key stays even if it
        // now has no models.
        if (list.isEmpty()) models.remove(mk) else models.put(mk, JSONArray(list))
        top.put(ck, models)
        prefs.edit().putString(KEY_EQUIPOS, top.toString()).apply()
    }

    /** Removes a customer (from catalog and equipment). */
    fun removeCliente(cliente: String) {
        // Drops every case-insensitive spelling from the set and the first matching key from the
        // tree. Both changes are stored through one editor, so they are applied together.
        val c = cliente.trim()
        if (c.isEmpty()) return
        val current = prefs.getStringSet(KEY_CLIENTES, emptySet()) ?: emptySet()
        val newSet = current.filterNot { it.equals(c, ignoreCase = true) }.toSet()
        val top = loadEquipos()
        val ck = findKey(top, c)
        if (ck != null) top.remove(ck)
        prefs.edit().putStringSet(KEY_CLIENTES, newSet).putString(KEY_EQUIPOS, top.toString()).apply()
    }

    /**
     * Renames a customer without losing its equipment (model-series).
     */
    fun renameCliente(oldName: String, newName: String) {
        // Both names are trimmed and must be non-blank. The customer set loses every spelling of
        // the old name and gains the new one, unless some spelling of the new name is already
        // present.
        val old = oldName.trim()
        val new = newName.trim()
        if (old.isEmpty() || new.isEmpty()) return
        val current = prefs.getStringSet(KEY_CLIENTES, emptySet()) ?: emptySet()
        val list = current.filterNot { it.equals(old, ignoreCase = true) }.toMutableList()
        val newInList = list.any { it.equals(new, ignoreCase = true) }
        // Example: with set {"Acme", "Beta"}, renaming "acme" to "beta" filters out "Acme". "Beta"
        // already matches, so the set becomes {"Beta"} and the two customers merge.
        if (!newInList) list.add(new)
        val newSet = list.toSet()

        // Moves (or merges) the customer equipment under the new name.
        val top = loadEquipos()
        val oldKey = findKey(top, old)
        if (oldKey != null) {
            val srcModels = top.optJSONObject(oldKey) ?: JSONObject()
            // The old key is removed before the target is looked up. Renaming only the casing,
            // such as "acme" to "ACME", therefore finds no target and recreates the models under
            // the new spelling.
            top.remove(oldKey)
            val targetKey = findKey(top, new) ?: new
            val dstModels = top.optJSONObject(targetKey) ?: JSONObject()
            // Merges models/series (without duplicates) into the destination.
            val mk = srcModels.keys()
            while (mk.hasNext()) {
                val modeloKey = mk.next()
                // A destination model that matches ignoring case keeps the destination's spelling;
                // otherwise the source spelling is used.
                val existingModelKey = findKey(dstModels, modeloKey) ?: modeloKey
                val destList = seriesDe(dstModels, existingModelKey)
                // Example: source X1 ["s1"] and destination x1 ["S1", "s2"] give x1 ["S1", "s2"],
                // since "s1" matches "S1" ignoring case.
                for (s in seriesDe(srcModels, modeloKey)) {
                    if (destList.none { it.equals(s, ignoreCase = true) }) destList.add(s)
                }
                // Remove then put replaces the value as an array, including when the destination
                // held the model as a single string.
                dstModels.remove(existingModelKey)
                dstModels.put(existingModelKey, JSONArray(destList))
            }
            // When the old name had no equipment, the tree is left as it was, but it is still
            // rewritten below together with the customer set.
            top.put(targetKey, dstModels)
        }

        prefs.edit().putStringSet(KEY_CLIENTES, newSet).putString(KEY_EQUIPOS, top.toString()).apply()
    }

    /** Removes a model from the customer (equipment and its series). */
    fun removeEquipo(cliente: String, modelo: String) {
        // Drops the whole model and its series. A customer left without models stays in the tree
        // and in the customer set. Nothing is written when the customer is unknown or its value is
        // not an object.
        val c = cliente.trim()
        val m = modelo.trim()
        if (c.isEmpty() || m.isEmpty()) return
        val top = loadEquipos()
        val ck = findKey(top, c)
        if (ck != null) {
            val models = top.optJSONObject(ck)
            if (models != null) {
                val mk = findKey(models, m)
                if (mk != null) models.remove(mk)
                top.put(ck, models)
                prefs.edit().putString(KEY_EQUIPOS, top.toString()).apply()
            }
        }
    }

    /**
     * Edits a model/series of the customer.
     * Removes the old series (or model if the entry was just the model) and adds
     * the new one, creating the customer/model if they did not exist.
     */
    fun updateEquipo(
        cliente: String,
        oldModelo: String,
        oldSerie: String,
        newModelo: String,
        newSerie: String
    ) {
        // Only the customer and the new model must be non-blank. The old model and series may be
        // blank, in which case the removal helpers return without writing.
        val c = cliente.trim()
        val nm = newModelo.trim()
        if (c.isEmpty() || nm.isEmpty()) return
        // Example: editing ("X1", "s1") to ("X2", "s9") removes s1 from X1, dropping X1 if it had
        // no other series, then adds X2 with s9. Editing a bare model entry without renaming it
        // only adds the new series.
        if (oldSerie.isNotBlank()) {
            // The entry had a series: remove just that series from the old model.
            removeSerie(c, oldModelo, oldSerie)
        } else if (!oldModelo.trim().equals(nm, ignoreCase = true)) {
            // It was just the model: if renamed, remove the old model
            // (addEquipo will create the new one with its series).
            removeEquipo(c, oldModelo)
        }
        // Runs after the removal so that, when old and new series are equal, the removal cannot
        // delete what is added. addEquipo also puts the customer back in the set.
        addEquipo(c, nm, newSerie)
    }

    // --- Notes -----------------------------------------------------
    // List of { equipo, usuario, clave, alcance, imagen }.

    private fun loadNotas(): JSONArray {
        // A missing key parses as "[]" and any parse error yields an empty array; the other list
        // loaders follow the same rule.
        return try {
            JSONArray(prefs.getString(KEY_NOTAS, "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /**
     * Each save rewrites the whole array string; there is no per-entry write.
     */
    private fun saveNotas(arr: JSONArray) {
        prefs.edit().putString(KEY_NOTAS, arr.toString()).apply()
    }

    /**
     * Entries that are not JSON objects are skipped. List positions therefore match stored array
     * indexes, which updateNota and removeNota expect, only while every entry is an object.
     */
    fun getNotas(): List<Nota> {
        val arr = loadNotas()
        val list = ArrayList<Nota>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val alcance = if (o.optString("alcance") == "personal") "personal" else "todos"
            list.add(
                Nota(
                    equipo = o.optString("equipo"),
                    usuario = o.optString("usuario"),
                    clave = o.optString("clave"),
                    alcance = alcance,
                    imagen = o.optString("imagen")
                )
            )
        }
        return list
    }

    /**
     * equipo and usuario are trimmed, but clave and imagen are stored as given.
     */
    private fun notaToJson(n: Nota): JSONObject = JSONObject()
        .put("equipo", n.equipo.trim())
        .put("usuario", n.usuario.trim())
        .put("clave", n.clave)
        .put("alcance", n.alcance)
        .put("imagen", n.imagen)

    /**
     * A note without equipo is not stored; the current list is returned either way.
     */
    fun addNota(nota: Nota): List<Nota> {
        if (nota.equipo.isBlank()) return getNotas()
        val arr = loadNotas()
        arr.put(notaToJson(nota))
        saveNotas(arr)
        return getNotas()
    }

    /**
     * JSONArray.put(index, value) replaces the entry at that position. An out-of-range index or a
     * blank equipo leaves storage unchanged.
     */
    fun updateNota(index: Int, nota: Nota): List<Nota> {
        if (nota.equipo.isBlank()) return getNotas()
        val arr = loadNotas()
        if (index !in 0 until arr.length()) return getNotas()
        arr.put(index, notaToJson(nota))
        saveNotas(arr)
        return getNotas()
    }

    fun removeNota(index: Int): List<Nota> {
        val arr = loadNotas()
        if (index !in 0 until arr.length()) return getNotas()
        // Before deleting, a record with equipo, usuario and the normalized alcance, but without
        // clave or imagen, is appended to the deleted-notes list. A non-object entry is removed
        // without a record.
        val eliminada = arr.optJSONObject(index)
        if (eliminada != null) {
            val elim = loadNotasEliminadas()
            elim.put(
                JSONObject()
                    .put("equipo", eliminada.optString("equipo"))
                    .put("usuario", eliminada.optString("usuario"))
                    .put("alcance", if (eliminada.optString("alcance") == "personal") "personal" else "todos")
            )
            // The deleted-notes record and the shortened notes list go through two separate
            // editors, each applied on its own.
            prefs.edit().putString(KEY_NOTAS_ELIMINADAS, elim.toString()).apply()
        }
        arr.remove(index)
        saveNotas(arr)
        return getNotas()
    }

    // --- Deleted notes -------------------------------------------

    private fun loadNotasEliminadas(): JSONArray {
        // This list grows with each removeNota until clearNotasEliminadas drops the key.
        return try {
            JSONArray(prefs.getString(KEY_NOTAS_ELIMINADAS, "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /** Deleted notes (equipo/usuario/alcance). */
    fun getNotasEliminadas(): JSONArray = loadNotasEliminadas()

    /** Clears the record of deleted notes. */
    fun clearNotasEliminadas() {
        // Removing the key makes the next read fall back to an empty array.
        prefs.edit().remove(KEY_NOTAS_ELIMINADAS).apply()
    }

    // --- Arandas -------------------------------------------------

    private fun loadArandas(): JSONArray {
        return try {
            JSONArray(prefs.getString(KEY_ARANDAS, "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun saveArandas(arr: JSONArray) {
        prefs.edit().putString(KEY_ARANDAS, arr.toString()).apply()
    }

    /**
     * Reads each object with empty strings for missing fields and skips non-object entries, as
     * getNotas does.
     */
    fun getArandas(): List<Aranda> {
        val arr = loadArandas()
        val list = ArrayList<Aranda>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(
                Aranda(
                    cliente = o.optString("cliente"),
                    modelo = o.optString("modelo"),
                    trabajo = o.optString("trabajo"),
                    contacto = o.optString("contacto"),
                    correo = o.optString("correo"),
                    telefono = o.optString("telefono")
                )
            )
        }
        return list
    }

    /**
     * All six fields are trimmed before storing.
     */
    private fun arandaToJson(a: Aranda): JSONObject = JSONObject()
        .put("cliente", a.cliente.trim())
        .put("modelo", a.modelo.trim())
        .put("trabajo", a.trabajo.trim())
        .put("contacto", a.contacto.trim())
        .put("correo", a.correo.trim())
        .put("telefono", a.telefono.trim())

    /**
     * Only cliente is required; every other field may be blank.
     */
    fun addAranda(aranda: Aranda): List<Aranda> {
        if (aranda.cliente.isBlank()) return getArandas()
        val arr = loadArandas()
        arr.put(arandaToJson(aranda))
        saveArandas(arr)
        return getArandas()
    }

    fun updateAranda(index: Int, aranda: Aranda): List<Aranda> {
        if (aranda.cliente.isBlank()) return getArandas()
        val arr = loadArandas()
        if (index !in 0 until arr.length()) return getArandas()
        arr.put(index, arandaToJson(aranda))
        saveArandas(arr)
        return getArandas()
    }

    /**
     * The index is a stored array position. An out-of-range value leaves storage unchanged and
     * only returns the current list.
     */
    fun removeAranda(index: Int): List<Aranda> {
        val arr = loadArandas()
        if (index !in 0 until arr.length()) return getArandas()
        arr.remove(index)
        saveArandas(arr)
        return getArandas()
    }

    // --- Preventive maintenance ---------------------------------

    private fun loadPreventivos(): JSONArray {
        return try {
            JSONArray(prefs.getString(KEY_PREVENTIVOS, "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun savePreventivos(arr: JSONArray) {
        prefs.edit().putString(KEY_PREVENTIVOS, arr.toString()).apply()
    }

    /**
     * Blank or missing categoria, tipoVisita and tipoServicio get fixed defaults, and an empty
     * descripcion falls back to a "nota" field. Objects written with fewer fields therefore still
     * read as complete records.
     */
    fun getPreventivos(): List<Preventivo> {
        val arr = loadPreventivos()
        val list = ArrayList<Preventivo>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(
                Preventivo(
                    cliente = o.optString("cliente"),
                    modelo = o.optString("modelo"),
                    serie = o.optString("serie"),
                    categoria = o.optString("categoria").ifBlank { "PLANIFICADO" },
                    tipoVisita = o.optString("tipoVisita").ifBlank { "PREVENTIVOS" },
                    tipoServicio = o.optString("tipoServicio").ifBlank { "MANTENIMIENTO PREVENTIVO" },
                    descripcion = o.optString("descripcion").ifBlank { o.optString("nota") },
                    fecha = o.optString("fecha"),
                    hora = o.optString("hora"),
                    diasAviso = o.optInt("diasAviso", 0),
                    realizado = o.optBoolean("realizado", false),
                    id = o.optLong("id", 0L),
                    modificadoEn = o.optLong("modificadoEn", 0L),
                    kit = o.optBoolean("kit", false),
                    sinKit = o.optBoolean("sinKit", false)
                )
            )
        }
        return list
    }

    /**
     * Only "descripcion" is written. When a read record is saved back, a value that came from
     * "nota" ends up under "descripcion" and no "nota" key is kept.
     */
    private fun preventivoToJson(p: Preventivo): JSONObject = JSONObject()
        .put("cliente", p.cliente.trim())
        .put("modelo", p.modelo.trim())
        .put("serie", p.serie.trim())
        .put("categoria", p.categoria.trim())
        .put("tipoVisita", p.tipoVisita.trim())
        .put("tipoServicio", p.tipoServicio.trim())
        .put("descripcion", p.descripcion.trim())
        .put("fecha", p.fecha.trim())
        .put("hora", p.hora.trim())
        .put("diasAviso", p.diasAviso)
        .put("realizado", p.realizado)
        .put("id", p.id)
        .put("modificadoEn", p.modificadoEn)
        .put("kit", p.kit)
        .put("sinKit", p.sinKit)

    /**
     * modificadoEn is always replaced with the current time, while id and the other fields are
     * stored as passed.
     */
    fun addPreventivo(p: Preventivo): List<Preventivo> {
        if (p.cliente.isBlank()) return getPreventivos()
        val arr = loadPreventivos()
        arr.put(preventivoToJson(p.copy(modificadoEn = System.currentTimeMillis())))
        savePreventivos(arr)
        return getPreventivos()
    }

    fun updatePreventivo(index: Int, p: Preventivo): List<Preventivo> {
        if (p.cliente.isBlank()) return getPreventivos()
        val arr = loadPreventivos()
        if (index !in 0 until arr.length()) return getPreventivos()
        // Only modificadoEn is refreshed on update; the caller's id is kept.
        arr.put(index, preventivoToJson(p.copy(modificadoEn = System.currentTimeMillis())))
        savePreventivos(arr)
        return getPreventivos()
    }

    fun removePreventivo(index: Int): List<Preventivo> {
        val arr = loadPreventivos()
        if (index !in 0 until arr.length()) return getPreventivos()
        arr.remove(index)
        savePreventivos(arr)
        return getPreventivos()
    }

    /**
     * Looks the entry up in the read list, then delegates to updatePreventivo, so marking an entry
     * done also refreshes modificadoEn. A blank cliente on that entry makes the update a no-op.
     */
    fun setRealizado(index: Int, realizado: Boolean): List<Preventivo> {
        val p = getPreventivos().getOrNull(index) ?: return getPreventivos()
        return updatePreventivo(index, p.copy(realizado = realizado))
    }

    /**
     * Pending preventives to avisar: not done and today is within the avisar
     * window (today >= fecha - diasAviso days).
     */
    fun getPreventivosPorAvisar(): List<Preventivo> {
        // Both sides are local-midnight timestamps, so the comparison works in whole days.
        // Example: fecha is the 20th and diasAviso is 3, so desde is midnight of the 17th. The
        // visit appears from the 17th on and stays listed past its date until realizado is set.
        val hoy = truncarADia(System.currentTimeMillis())
        return getPreventivos().filter { p ->
            if (p.realizado) return@filter false
            // Entries without a parseable dd/MM/yyyy fecha are never reported.
            val fechaMs = parseFechaLocal(p.fecha) ?: return@filter false
            val desde = truncarADia(fechaMs - p.diasAviso.toLong() * MS_POR_DIA)
            hoy >= desde
        }
    }

    /**
     * Clears the time fields in the device's default time zone, which gives that day's local
     * midnight.
     */
    private fun truncarADia(ms: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = ms
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    // --- Service history -----------------------------------------

    private fun loadHistorial(): JSONArray {
        return try {
            JSONArray(prefs.getString(KEY_HISTORIAL, "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun saveHistorial(arr: JSONArray) {
        prefs.edit().putString(KEY_HISTORIAL, arr.toString()).apply()
    }

    /**
     * Historial fields have no defaults; missing ones read as empty strings.
     */
    fun getHistorial(): List<ServicioRegistro> {
        val arr = loadHistorial()
        val list = ArrayList<ServicioRegistro>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(
                ServicioRegistro(
                    fecha = o.optString("fecha"),
                    hora = o.optString("hora"),
                    cliente = o.optString("cliente"),
                    modelo = o.optString("modelo"),
                    serie = o.optString("serie"),
                    categoria = o.optString("categoria"),
                    tipoVisita = o.optString("tipoVisita"),
                    tipoServicio = o.optString("tipoServicio"),
                    descripcion = o.optString("descripcion")
                )
            )
        }
        return list
    }

    /** Appends a record to the service history. */
    fun addServicio(s: ServicioRegistro) {
        // Records without tipoServicio are dropped silently. Nothing is returned, so callers
        // reload with getHistorial.
        if (s.tipoServicio.isBlank()) return
        val arr = loadHistorial()
        val obj = JSONObject()
            .put("fecha", s.fecha.trim())
            .put("hora", s.hora.trim())
            .put("cliente", s.cliente.trim())
            .put("modelo", s.modelo.trim())
            .put("serie", s.serie.trim())
            .put("categoria", s.categoria.trim())
            .put("tipoVisita", s.tipoVisita.trim())
            .put("tipoServicio", s.tipoServicio.trim())
            .put("descripcion", s.descripcion.trim())
        arr.put(obj)
        saveHistorial(arr)
    }

    /** Removes a record. Returns the updated list. */
    fun removeServicio(index: Int): List<ServicioRegistro> {
        // The index is a stored array position. getHistorial skips non-object entries, so the two
        // line up only while all entries are objects.
        val arr = loadHistorial()
        if (index !in 0 until arr.length()) return getHistorial()
        arr.remove(index)
        saveHistorial(arr)
        return getHistorial()
    }

    // --- Checklist templates by model ---------------------------

    private fun loadPlantillas(): JSONArray {
        return try {
            JSONArray(prefs.getString(KEY_CHECKLISTS, "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun savePlantillas(arr: JSONArray) {
        prefs.edit().putString(KEY_CHECKLISTS, arr.toString()).apply()
    }

    /**
     * Steps are trimmed and blank ones dropped on read as well, so imported data reads the same as
     * data saved here.
     */
    fun getPlantillas(): List<ChecklistPlantilla> {
        val arr = loadPlantillas()
        val list = ArrayList<ChecklistPlantilla>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val pasosArr = o.optJSONArray("pasos") ?: JSONArray()
            val pasos = ArrayList<String>()
            for (j in 0 until pasosArr.length()) {
                val t = pasosArr.optString(j).trim()
                if (t.isNotEmpty()) pasos.add(t)
            }
            list.add(ChecklistPlantilla(modelo = o.optString("modelo"), pasos = pasos))
        }
        return list
    }

    /**
     * Matches the trimmed model ignoring case and returns the first template found, or null.
     */
    fun getPlantilla(modelo: String): ChecklistPlantilla? {
        val m = modelo.trim()
        return getPlantillas().firstOrNull { it.modelo.equals(m, ignoreCase = true) }
    }

    /** Saves (creates or replaces) a model's template. */
    fun savePlantilla(plantilla: ChecklistPlantilla): List<ChecklistPlantilla> {
        // Example: saving model " x100 " with steps [" Clean ", ""] stores {"modelo": "x100",
        // "pasos": ["Clean"]}. It replaces the first template whose model matches ignoring case,
        // or is appended when none does.
        val modelo = plantilla.modelo.trim()
        if (modelo.isEmpty()) return getPlantillas()
        val nuevo = JSONObject()
            .put("modelo", modelo)
            .put("pasos", JSONArray(plantilla.pasos.map { it.trim() }.filter { it.isNotEmpty() }))
        val arr = loadPlantillas()
        var reemplazado = false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("modelo").equals(modelo, ignoreCase = true)) {
                // The replacement takes the new spelling of the model name.
                arr.put(i, nuevo)
                reemplazado = true
                break
            }
        }
        if (!reemplazado) arr.put(nuevo)
        savePlantillas(arr)
        return getPlantillas()
    }

    /** Removes a model's template. */
    fun removePlantilla(modelo: String): List<ChecklistPlantilla> {
        // Removes only the first match, and the list is saved even when nothing matched.
        val m = modelo.trim()
        val arr = loadPlantillas()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("modelo").equals(m, ignoreCase = true)) {
                arr.remove(i)
                break
            }
        }
        savePlantillas(arr)
        return getPlantillas()
    }

    // --- Equipment data per customer-model-series ----------------

    private fun loadEquiposDatos(): JSONArray {
        return try {
            JSONArray(prefs.getString(KEY_EQUIPOS_DATOS, "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /**
     * A unit is identified by customer, model and series, each compared ignoring case after
     * trimming the arguments. A blank series matches only a stored blank series.
     */
    private fun mismaUnidad(o: JSONObject, cliente: String, modelo: String, serie: String): Boolean {
        return o.optString("cliente").equals(cliente.trim(), ignoreCase = true) &&
            o.optString("modelo").equals(modelo.trim(), ignoreCase = true) &&
            o.optString("serie").equals(serie.trim(), ignoreCase = true)
    }

    /** Data of a specific unit (customer-model-series) or null if none was saved. */
    fun getEquipoDatos(cliente: String, modelo: String, serie: String): EquipoDatos? {
        // Returns the first matching entry; missing fields read as empty strings.
        val arr = loadEquiposDatos()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (mismaUnidad(o, cliente, modelo, serie)) {
                return EquipoDatos(
                    cliente = o.optString("cliente"),
                    modelo = o.optString("modelo"),
                    serie = o.optString("serie"),
                    versionSoftware = o.optString("versionSoftware"),
                    fechaFabricacion = o.optString("fechaFabricacion"),
                    numeroParte = o.optString("numeroParte"),
                    numeroCaso = o.optString("numeroCaso"),
                    observacion = o.optString("observacion"),
                    marca = o.optString("marca")
                )
            }
        }
        return null
    }

    /**
     * Model-brand pairs found in removals, installation and pre-installation
     * reports, in storage order.
     */
    private fun paresModeloMarca(): List<Pair<String, String>> {
        // The local helper adds a pair only when both model and brand are non-blank after
        // trimming.
        val pares = mutableListOf<Pair<String, String>>()
        fun agregar(arr: JSONArray) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val modelo = o.optString("modelo").trim()
                val marca = o.optString("marca").trim()
                if (modelo.isNotBlank() && marca.isNotBlank()) pares.add(modelo to marca)
            }
        }
        // Order matters. Removals come first, then installation reports, then pre-installation
        // reports, each in stored order. getMarcaDeModelo takes the last match, so later lists
        // win.
        agregar(loadDesinstalaciones())
        agregar(loadInformesInstalacion())
        agregar(loadInformesPreinstalacion())
        return pares
    }

    /**
     * Brand selected for a given model in removals/installs/pre-installs
     * (most recent use). Returns null if the model has never been used in the app.
     */
    fun getMarcaDeModelo(modelo: String): String? {
        val m = modelo.trim()
        if (m.isBlank()) return null
        // Example: a removal says X100 is BrandA, and a pre-installation later in the combined
        // list says x100 is BrandB, so lastOrNull returns BrandB.
        return paresModeloMarca()
            .lastOrNull { it.first.equals(m, ignoreCase = true) }
            ?.second
    }

    /** Catalog of known brands, unique (case-insensitive) and sorted. */
    fun getMarcas(): List<String> {
        // Deduplication keys on the lowercase form in Locale.ROOT, so the result does not change
        // with the device language. The first spelling met in paresModeloMarca order is kept; for
        // example, "acme" seen after "Acme" is dropped.
        fun clave(s: String) = s.lowercase(Locale.ROOT)
        val marcas = paresModeloMarca().map { it.second }
        val vistas = HashSet<String>()
        val unicas = mutableListOf<String>()
        for (m in marcas) {
            val key = clave(m)
            if (vistas.add(key)) unicas.add(m)
        }
        // Sorted ignoring case, like the deduplication.
        return unicas.sortedWith(MarcasComparator())
    }

    /** Saves (or updates) the data for a customer-model-series unit. */
    fun saveEquipoDatos(datos: EquipoDatos) {
        // cliente and modelo are required. A blank serie is allowed and identifies a unit without
        // a series.
        if (datos.cliente.isBlank() || datos.modelo.isBlank()) return
        val nuevo = JSONObject()
            .put("cliente", datos.cliente.trim())
            .put("modelo", datos.modelo.trim())
            .put("serie", datos.serie.trim())
            .put("versionSoftware", datos.versionSoftware.trim())
            .put("fechaFabricacion", datos.fechaFabricacion.trim())
            .put("numeroParte", datos.numeroParte.trim())
            .put("numeroCaso", datos.numeroCaso.trim())
            .put("observacion", datos.observacion.trim())
            .put("marca", datos.marca.trim())
        val arr = loadEquiposDatos()
        var reemplazado = false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (mismaUnidad(o, datos.cliente, datos.modelo, datos.serie)) {
                // Saved without a brand: keep the one already stored.
                if (datos.marca.isBlank()) {
                    // Example: a stored unit with marca "BrandA" saved again with a blank marca
                    // keeps "BrandA", while a non-blank marca replaces it.
                    nuevo.put("marca", o.optString("marca"))
                }
                arr.put(i, nuevo)
                reemplazado = true
                break
            }
        }
        // When no unit matches, the data is appended as a new entry.
        if (!reemplazado) arr.put(nuevo)
        prefs.edit().putString(KEY_EQUIPOS_DATOS, arr.toString()).apply()
    }

    /**
     * First brand stored for a customer-model in the equipment data catalog,
     * or null if no unit with that model has a brand assigned.
     * Read without filtering by series.
     */
    fun getMarcaCatalogo(cliente: String, modelo: String): String? {
        // Scans in stored order and returns the first entry with a non-blank brand whose customer
        // and model match ignoring case. Entries without a brand are passed over even when they
        // match.
        val c = cliente.trim()
        val m = modelo.trim()
        if (c.isBlank() || m.isBlank()) return null
        val arr = loadEquiposDatos()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val marca = o.optString("marca").trim()
            if (marca.isBlank()) continue
            if (o.optString("cliente").equals(c, ignoreCase = true) &&
                o.optString("modelo").equals(m, ignoreCase = true)
            ) return marca
        }
        return null
    }

    // --- Removals / desinstalaciones -----------------------------

    private fun loadDesinstalaciones(): JSONArray {
        return try {
            JSONArray(prefs.getString(KEY_DESINSTALACIONES, "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun saveDesinstalaciones(arr: JSONArray) {
        prefs.edit().putString(KEY_DESINSTALACIONES, arr.toString()).apply()
    }

    /**
     * A missing array gives an empty list, and non-object entries are skipped.
     */
    private fun itemsDesde(arr: JSONArray?): List<DesinstalacionItem> {
        if (arr == null) return emptyList()
        val list = ArrayList<DesinstalacionItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(
                DesinstalacionItem(
                    nombre = o.optString("nombre"),
                    estado = o.optString("estado"),
                    cantidad = o.optString("cantidad"),
                    detalle = o.optString("detalle")
                )
            )
        }
        return list
    }

    private fun itemsAJson(items: List<DesinstalacionItem>): JSONArray {
        val arr = JSONArray()
        for (item in items) {
            // Rows whose four fields are all blank are not stored, so empty rows left in a form
            // disappear on save.
            if (item.nombre.isBlank() && item.estado.isBlank() && item.cantidad.isBlank() && item.detalle.isBlank()) continue
            arr.put(
                JSONObject()
                    .put("nombre", item.nombre.trim())
                    .put("estado", item.estado.trim())
                    .put("cantidad", item.cantidad.trim())
                    .put("detalle", item.detalle.trim())
            )
        }
        return arr
    }

    /**
     * A missing responsable object becomes a default Responsable.
     */
    private fun responsableDesde(o: JSONObject?): Responsable {
        if (o == null) return Responsable()
        return Responsable(
            nombre = o.optString("nombre"),
            firma = o.optString("firma"),
            observaciones = o.optString("observaciones")
        )
    }

    /**
     * firma is stored untrimmed, unlike nombre and observaciones.
     */
    private fun responsableAJson(r: Responsable): JSONObject = JSONObject()
        .put("nombre", r.nombre.trim())
        .put("firma", r.firma)
        .put("observaciones", r.observaciones.trim())

    private fun desinstalacionDesde(o: JSONObject): Desinstalacion {
        // A LinkedHashMap keeps the checklist in the object's key iteration order.
        val checklist = LinkedHashMap<String, String>()
        val ck = o.optJSONObject("checklist")
        if (ck != null) {
            val keys = ck.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                checklist[k] = ck.optString(k)
            }
        }
        val fotos = ArrayList<String>()
        val fo = o.optJSONArray("fotos")
        if (fo != null) {
            for (i in 0 until fo.length()) {
                val f = fo.optString(i)
                // Blank photo entries are dropped on read as well as on write.
                if (f.isNotBlank()) fotos.add(f)
            }
        }
        return Desinstalacion(
            fecha = o.optString("fecha"),
            hora = o.optString("hora"),
            // Missing motivo defaults to DESINSTALACION.
            motivo = o.optString("motivo").ifBlank { "DESINSTALACION" },
            estadoContractual = o.optString("estadoContractual"),
            destinoFinal = o.optString("destinoFinal"),
            cliente = o.optString("cliente"),
            marca = o.optString("marca"),
            modelo = o.optString("modelo"),
            serie = o.optString("serie"),
            anioFabricacion = o.optString("anioFabricacion"),
            codigoSimed = o.optString("codigoSimed"),
            estadoEquipo = o.optString("estadoEquipo"),
            fechaEntregaLogistica = o.optString("fechaEntregaLogistica"),
            fechaRetiroLogistica = o.optString("fechaRetiroLogistica"),
            perifericos = itemsDesde(o.optJSONArray("perifericos")),
            accesorios = itemsDesde(o.optJSONArray("accesorios")),
            cables = itemsDesde(o.optJSONArray("cables")),
            fechaUltimoMantenimiento = o.optString("fechaUltimoMantenimiento"),
            estadoFisico = o.optString("estadoFisico"),
            estadoPintura = o.optString("estadoPintura"),
            estadoGeneral = o.optString("estadoGeneral"),
            checklist = checklist,
            repuestos = itemsDesde(o.optJSONArray("repuestos")),
            responsableCliente = responsableDesde(o.optJSONObject("responsableCliente")),
            responsableTecnico = responsableDesde(o.optJSONObject("responsableTecnico")),
            responsableLogistica = responsableDesde(o.optJSONObject("responsableLogistica")),
            observacionesCoordinacion = o.optString("observacionesCoordinacion"),
            fotos = fotos,
            id = o.optLong("id", 0L),
            modificadoEn = o.optLong("modificadoEn", 0L)
        )
    }

    /**
     * Writes every field that desinstalacionDesde reads, so an entry survives a read-write round
     * trip. Only trimmed whitespace and dropped blank rows, checklist values and photos are lost.
     */
    private fun desinstalacionToJson(d: Desinstalacion): JSONObject = JSONObject()
        .put("fecha", d.fecha.trim())
        .put("hora", d.hora.trim())
        .put("motivo", d.motivo.trim())
        .put("estadoContractual", d.estadoContractual.trim())
        .put("destinoFinal", d.destinoFinal.trim())
        .put("cliente", d.cliente.trim())
        .put("marca", d.marca.trim())
        .put("modelo", d.modelo.trim())
        .put("serie", d.serie.trim())
        .put("anioFabricacion", d.anioFabricacion.trim())
        .put("codigoSimed", d.codigoSimed.trim())
        .put("estadoEquipo", d.estadoEquipo.trim())
        .put("fechaEntregaLogistica", d.fechaEntregaLogistica.trim())
        .put("fechaRetiroLogistica", d.fechaRetiroLogistica.trim())
        .put("perifericos", itemsAJson(d.perifericos))
        .put("accesorios", itemsAJson(d.accesorios))
        .put("cables", itemsAJson(d.cables))
        .put("fechaUltimoMantenimiento", d.fechaUltimoMantenimiento.trim())
        .put("estadoFisico", d.estadoFisico.trim())
        .put("estadoPintura", d.estadoPintura.trim())
        .put("estadoGeneral", d.estadoGeneral.trim())
        .put("checklist", JSONObject().apply {
            // Blank checklist answers are omitted, so an unanswered item reads back as absent
            // rather than empty.
            for ((k, v) in d.checklist) if (v.isNotBlank()) put(k, v)
        })
        .put("repuestos", itemsAJson(d.repuestos))
        .put("responsableCliente", responsableAJson(d.responsableCliente))
        .put("responsableTecnico", responsableAJson(d.responsableTecnico))
        .put("responsableLogistica", responsableAJson(d.responsableLogistica))
        .put("observacionesCoordinacion", d.observacionesCoordinacion.trim())
        .put("fotos", JSONArray(d.fotos.filter { it.isNotBlank() }))
        .put("id", d.id)
        .put("modificadoEn", d.modificadoEn)

    fun getDesinstalaciones(): List<Desinstalacion> {
        val arr = loadDesinstalaciones()
        val list = ArrayList<Desinstalacion>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(desinstalacionDesde(o))
        }
        return list
    }

    /**
     * cliente is required, and modificadoEn is stamped with the current time on both add and
     * update.
     */
    fun addDesinstalacion(d: Desinstalacion): List<Desinstalacion> {
        if (d.cliente.isBlank()) return getDesinstalaciones()
        val arr = loadDesinstalaciones()
        arr.put(desinstalacionToJson(d.copy(modificadoEn = System.currentTimeMillis())))
        saveDesinstalaciones(arr)
        return getDesinstalaciones()
    }

    fun updateDesinstalacion(index: Int, d: Desinstalacion): List<Desinstalacion> {
        if (d.cliente.isBlank()) return getDesinstalaciones()
        val arr = loadDesinstalaciones()
        if (index !in 0 until arr.length()) return getDesinstalaciones()
        arr.put(index, desinstalacionToJson(d.copy(modificadoEn = System.currentTimeMillis())))
        saveDesinstalaciones(arr)
        return getDesinstalaciones()
    }

    fun removeDesinstalacion(index: Int): List<Desinstalacion> {
        val arr = loadDesinstalaciones()
        if (index !in 0 until arr.length()) return getDesinstalaciones()
        arr.remove(index)
        saveDesinstalaciones(arr)
        return getDesinstalaciones()
    }

    // --- Installation reports ------------------------------------

    private fun loadInformesInstalacion(): JSONArray {
        return try {
            JSONArray(prefs.getString(KEY_INFORMES_INSTALACION, "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun saveInformesInstalacion(arr: JSONArray) {
        prefs.edit().putString(KEY_INFORMES_INSTALACION, arr.toString()).apply()
    }

    /**
     * Photos may be objects with imagen and pie, or plain strings holding only the image. Entries
     * without an image are skipped.
     */
    private fun informeDesde(o: JSONObject): InformeInstalacion {
        val fotos = ArrayList<FotoInforme>()
        val fo = o.optJSONArray("fotos")
        if (fo != null) {
            for (i in 0 until fo.length()) {
                val f = fo.optJSONObject(i)
                if (f != null) {
                    val imagen = f.optString("imagen")
                    if (imagen.isNotBlank()) fotos.add(FotoInforme(imagen = imagen, pie = f.optString("pie")))
                } else {
                    // Entries stored as plain strings (image only).
                    val imagen = fo.optString(i)
                    if (imagen.isNotBlank()) fotos.add(FotoInforme(imagen = imagen))
                }
            }
        }
        return InformeInstalacion(
            responsable = o.optString("responsable"),
            fecha = o.optString("fecha"),
            cliente = o.optString("cliente"),
            marca = o.optString("marca"),
            modelo = o.optString("modelo"),
            serie = o.optString("serie"),
            versionSoftware = o.optString("versionSoftware"),
            tipoActivo = o.optString("tipoActivo"),
            objetivo = o.optString("objetivo"),
            planteamiento = o.optString("planteamiento"),
            antecedentes = o.optString("antecedentes"),
            trabajos = o.optString("trabajos"),
            observaciones = o.optString("observaciones"),
            conclusiones = o.optString("conclusiones"),
            fotos = fotos,
            firma = o.optString("firma"),
            cargoResponsable = o.optString("cargoResponsable"),
            // Missing estado defaults to BORRADOR.
            estado = o.optString("estado").ifBlank { "BORRADOR" },
            id = o.optLong("id", 0L),
            creadoEn = o.optLong("creadoEn", 0L),
            modificadoEn = o.optLong("modificadoEn", 0L)
        )
    }

    /**
     * Photos are always written as objects, so a plain-string entry becomes an object on the next
     * save. firma and estado are stored untrimmed.
     */
    private fun informeToJson(inf: InformeInstalacion): JSONObject {
        val fotos = JSONArray()
        for (f in inf.fotos) {
            if (f.imagen.isBlank()) continue
            fotos.put(JSONObject().put("imagen", f.imagen).put("pie", f.pie.trim()))
        }
        return JSONObject()
            .put("responsable", inf.responsable.trim())
            .put("fecha", inf.fecha.trim())
            .put("cliente", inf.cliente.trim())
            .put("marca", inf.marca.trim())
            .put("modelo", inf.modelo.trim())
            .put("serie", inf.serie.trim())
            .put("versionSoftware", inf.versionSoftware.trim())
            .put("tipoActivo", inf.tipoActivo.trim())
            .put("objetivo", inf.objetivo.trim())
            .put("planteamiento", inf.planteamiento.trim())
            .put("antecedentes", inf.antecedentes.trim())
            .put("trabajos", inf.trabajos.trim())
            .put("observaciones", inf.observaciones.trim())
            .put("conclusiones", inf.conclusiones.trim())
            .put("fotos", fotos)
            .put("firma", inf.firma)
            .put("cargoResponsable", inf.cargoResponsable.trim())
            .put("estado", inf.estado)
            .put("id", inf.id)
            .put("creadoEn", inf.creadoEn)
            .put("modificadoEn", inf.modificadoEn)
    }

    /**
     * Non-object entries are skipped; update and remove take stored array positions.
     */
    fun getInformesInstalacion(): List<InformeInstalacion> {
        val arr = loadInformesInstalacion()
        val list = ArrayList<InformeInstalacion>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(informeDesde(o))
        }
        return list
    }

    /**
     * Reports for which estaVacio() is true are not stored.
     */
    fun addInformeInstalacion(inf: InformeInstalacion): List<InformeInstalacion> {
        if (inf.estaVacio()) return getInformesInstalacion()
        val ahora = System.currentTimeMillis()
        val arr = loadInformesInstalacion()
        // A creadoEn already set by the caller is kept. Otherwise the same timestamp as
        // modificadoEn is used, so a new report gets both equal.
        arr.put(
            informeToJson(
                inf.copy(
                    creadoEn = if (inf.creadoEn > 0L) inf.creadoEn else ahora,
                    modificadoEn = ahora
                )
            )
        )
        saveInformesInstalacion(arr)
        return getInformesInstalacion()
    }

    fun updateInformeInstalacion(index: Int, inf: InformeInstalacion): List<InformeInstalacion> {
        if (inf.estaVacio()) return getInformesInstalacion()
        val arr = loadInformesInstalacion()
        if (index !in 0 until arr.length()) return getInformesInstalacion()
        // Update refreshes only modificadoEn; creadoEn is written as the caller passes it.
        arr.put(index, informeToJson(inf.copy(modificadoEn = System.currentTimeMillis())))
        saveInformesInstalacion(arr)
        return getInformesInstalacion()
    }

    fun removeInformeInstalacion(index: Int): List<InformeInstalacion> {
        val arr = loadInformesInstalacion()
        if (index !in 0 until arr.length()) return getInformesInstalacion()
        arr.remove(index)
        saveInformesInstalacion(arr)
        return getInformesInstalacion()
    }

    // --- Pre-installation reports --------------------------------

    private fun loadInformesPreinstalacion(): JSONArray {
        return try {
            JSONArray(prefs.getString(KEY_INFORMES_PREINSTALACION, "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun saveInformesPreinstalacion(arr: JSONArray) {
        prefs.edit().putString(KEY_INFORMES_PREINSTALACION, arr.toString()).apply()
    }

    /** Reads the photos list (objects {imagen, pie} or plain strings). */
    private fun fotosInformeDesde(o: JSONObject): List<FotoInforme> {
        // Used for pre-installation reports, their points and details, and peripheral movements.
        // It accepts both object and plain-string entries.
        val fotos = ArrayList<FotoInforme>()
        val fo = o.optJSONArray("fotos")
        if (fo != null) {
            for (i in 0 until fo.length()) {
                val f = fo.optJSONObject(i)
                if (f != null) {
                    val imagen = f.optString("imagen")
                    if (imagen.isNotBlank()) fotos.add(FotoInforme(imagen = imagen, pie = f.optString("pie")))
                } else {
                    // Entries stored as plain strings (image only).
                    val imagen = fo.optString(i)
                    if (imagen.isNotBlank()) fotos.add(FotoInforme(imagen = imagen))
                }
            }
        }
        return fotos
    }

    /**
     * Entries with a blank image are dropped. The image is stored untrimmed and the caption
     * trimmed.
     */
    private fun fotosInformeAJson(fotos: List<FotoInforme>): JSONArray {
        val arr = JSONArray()
        for (f in fotos) {
            if (f.imagen.isBlank()) continue
            arr.put(JSONObject().put("imagen", f.imagen).put("pie", f.pie.trim()))
        }
        return arr
    }

    /** Reads the sub-items (details) of an inspection point. */
    private fun detallesPuntoDesde(p: JSONObject): List<DetallePunto> {
        // A missing detalles array gives an empty list, and each detail carries its own photos.
        val out = ArrayList<DetallePunto>()
        val arr = p.optJSONArray("detalles") ?: return out
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                DetallePunto(
                    aspecto = o.optString("aspecto"),
                    medida = o.optString("medida"),
                    observacion = o.optString("observacion"),
                    fotos = fotosInformeDesde(o)
                )
            )
        }
        return out
    }

    /**
     * Details for which estaVacio() is true are not stored.
     */
    private fun detallesPuntoAJson(detalles: List<DetallePunto>): JSONArray {
        val arr = JSONArray()
        for (d in detalles) {
            if (d.estaVacio()) continue
            arr.put(
                JSONObject()
                    .put("aspecto", d.aspecto.trim())
                    .put("medida", d.medida.trim())
                    .put("observacion", d.observacion.trim())
                    .put("fotos", fotosInformeAJson(d.fotos))
            )
        }
        return arr
    }

    /** Reads the preinstallation inspection points (optional array). */
    private fun puntosDesde(o: JSONObject): List<PuntoPreinstalacion> {
        // A missing puntos array gives an empty list, which preinstalacionDesde may then fill from
        // top-level fields.
        val out = ArrayList<PuntoPreinstalacion>()
        val arr = o.optJSONArray("puntos") ?: return out
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            out.add(
                PuntoPreinstalacion(
                    titulo = p.optString("titulo"),
                    descripcion = p.optString("descripcion"),
                    detalles = detallesPuntoDesde(p),
                    fotos = fotosInformeDesde(p)
                )
            )
        }
        return out
    }

    private fun puntosAJson(puntos: List<PuntoPreinstalacion>): JSONArray {
        val arr = JSONArray()
        for (p in puntos) {
            // Points for which estaVacio() is true are dropped together with their details and
            // photos.
            if (p.estaVacio()) continue
            arr.put(
                JSONObject()
                    .put("titulo", p.titulo.trim())
                    .put("descripcion", p.descripcion.trim())
                    .put("detalles", detallesPuntoAJson(p.detalles))
                    .put("fotos", fotosInformeAJson(p.fotos))
            )
        }
        return arr
    }

    private fun preinstalacionDesde(o: JSONObject): InformePreinstalacion {
        var puntos = puntosDesde(o)
        var soluciones = o.optString("soluciones")
        var fotos = fotosInformeDesde(o)
        // No "puntos" but soluciones/photos at the top level ->
        // moved into a single inspection point.
        if (puntos.isEmpty() && (soluciones.isNotBlank() || fotos.isNotEmpty())) {
            puntos = listOf(
                PuntoPreinstalacion(
                    titulo = if (soluciones.isNotBlank()) "Condiciones verificadas" else "Fotos de la visita",
                    descripcion = soluciones,
                    fotos = fotos
                )
            )
            // Cleared so the content appears only once. The next save stores it through puntos and
            // writes empty top-level soluciones and fotos.
            soluciones = ""
            fotos = emptyList()
        }
        return InformePreinstalacion(
            responsable = o.optString("responsable"),
            fecha = o.optString("fecha"),
            cliente = o.optString("cliente"),
            numeroVisitas = o.optString("numeroVisitas").ifBlank { "1" },
            marca = o.optString("marca"),
            modelo = o.optString("modelo"),
            serie = o.optString("serie"),
            estadoEquipo = o.optString("estadoEquipo"),
            objetivo = o.optString("objetivo"),
            planteamiento = o.optString("planteamiento"),
            puntos = puntos,
            soluciones = soluciones,
            consideracionesIngreso = o.optString("consideracionesIngreso"),
            conclusiones = o.optString("conclusiones"),
            fichaModelo = o.optString("fichaModelo"),
            fotos = fotos,
            firma = o.optString("firma"),
            cargoResponsable = o.optString("cargoResponsable"),
            // Missing estado defaults to BORRADOR.
            estado = o.optString("estado").ifBlank { "BORRADOR" },
            id = o.optLong("id", 0L),
            creadoEn = o.optLong("creadoEn", 0L),
            modificadoEn = o.optLong("modificadoEn", 0L)
        )
    }

    /**
     * numeroVisitas defaults to "1" on write as it does on read, so a blank count never reaches
     * storage.
     */
    private fun preinstalacionToJson(inf: InformePreinstalacion): JSONObject = JSONObject()
        .put("responsable", inf.responsable.trim())
        .put("fecha", inf.fecha.trim())
        .put("cliente", inf.cliente.trim())
        .put("numeroVisitas", inf.numeroVisitas.trim().ifBlank { "1" })
        .put("marca", inf.marca.trim())
        .put("modelo", inf.modelo.trim())
        .put("serie", inf.serie.trim())
        .put("estadoEquipo", inf.estadoEquipo.trim())
        .put("objetivo", inf.objetivo.trim())
        .put("planteamiento", inf.planteamiento.trim())
        .put("puntos", puntosAJson(inf.puntos))
        .put("soluciones", inf.soluciones.trim())
        .put("consideracionesIngreso", inf.consideracionesIngreso.trim())
        .put("conclusiones", inf.conclusiones.trim())
        .put("fichaModelo", inf.fichaModelo.trim())
        .put("fotos", fotosInformeAJson(inf.fotos))
        .put("firma", inf.firma)
        .put("cargoResponsable", inf.cargoResponsable.trim())
        .put("estado", inf.estado)
        .put("id", inf.id)
        .put("creadoEn", inf.creadoEn)
        .put("modificadoEn", inf.modificadoEn)

    fun getInformesPreinstalacion(): List<InformePreinstalacion> {
        val arr = loadInformesPreinstalacion()
        val list = ArrayList<InformePreinstalacion>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(preinstalacionDesde(o))
        }
        return list
    }

    /**
     * Same stamping as installation reports: creadoEn is kept when positive and modificadoEn is
     * always set to now.
     */
    fun addInformePreinstalacion(inf: InformePreinstalacion): List<InformePreinstalacion> {
        if (inf.estaVacio()) return getInformesPreinstalacion()
        val ahora = System.currentTimeMillis()
        val arr = loadInformesPreinstalacion()
        arr.put(
            preinstalacionToJson(
                inf.copy(
                    creadoEn = if (inf.creadoEn > 0L) inf.creadoEn else ahora,
                    modificadoEn = ahora
                )
            )
        )
        saveInformesPreinstalacion(arr)
        return getInformesPreinstalacion()
    }

    fun updateInformePreinstalacion(index: Int, inf: InformePreinstalacion): List<InformePreinstalacion> {
        if (inf.estaVacio()) return getInformesPreinstalacion()
        val arr = loadInformesPreinstalacion()
        if (index !in 0 until arr.length()) return getInformesPreinstalacion()
        arr.put(index, preinstalacionToJson(inf.copy(modificadoEn = System.currentTimeMillis())))
        saveInformesPreinstalacion(arr)
        return getInformesPreinstalacion()
    }

    fun removeInformePreinstalacion(index: Int): List<InformePreinstalacion> {
        val arr = loadInformesPreinstalacion()
        if (index !in 0 until arr.length()) return getInformesPreinstalacion()
        arr.remove(index)
        saveInformesPreinstalacion(arr)
        return getInformesPreinstalacion()
    }

    // --- Peripheral movements -----------------------------------

    private fun loadMovimientosPerifericos(): JSONArray {
        return try {
            JSONArray(prefs.getString(KEY_MOVIMIENTOS_PERIFERICOS, "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun saveMovimientosPerifericos(arr: JSONArray) {
        prefs.edit().putString(KEY_MOVIMIENTOS_PERIFERICOS, arr.toString()).apply()
    }

    /**
     * Peripheral entries that are not JSON objects are skipped, and missing fields read as empty
     * strings.
     */
    private fun perifericosMovDesde(o: JSONObject): List<PerifericoMovimiento> {
        val list = ArrayList<PerifericoMovimiento>()
        val arr = o.optJSONArray("perifericos")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: continue
                list.add(
                    PerifericoMovimiento(
                        modelo = p.optString("modelo"),
                        codigoGp = p.optString("codigoGp"),
                        serie = p.optString("serie"),
                        marca = p.optString("marca")
                    )
                )
            }
        }
        return list
    }

    private fun perifericosMovAJson(items: List<PerifericoMovimiento>): JSONArray {
        val arr = JSONArray()
        for (item in items) {
            // Rows for which estaVacio() is true are not stored.
            if (item.estaVacio()) continue
            arr.put(
                JSONObject()
                    .put("modelo", item.modelo.trim())
                    .put("codigoGp", item.codigoGp.trim())
                    .put("serie", item.serie.trim())
                    .put("marca", item.marca.trim())
            )
        }
        return arr
    }

    /**
     * Photos use the same object-or-string reader as the reports.
     */
    private fun movimientoDesde(o: JSONObject): MovimientoPerifericos {
        return MovimientoPerifericos(
            condiciones = o.optString("condiciones"),
            cliente = o.optString("cliente"),
            codCliente = o.optString("codCliente"),
            direccion = o.optString("direccion"),
            ciudad = o.optString("ciudad"),
            contacto = o.optString("contacto"),
            telefono = o.optString("telefono"),
            tipoEquipo = o.optString("tipoEquipo"),
            perifericos = perifericosMovDesde(o),
            motivo = o.optString("motivo"),
            destino = o.optString("destino"),
            ingeniero = o.optString("ingeniero"),
            cargo = o.optString("cargo"),
            fechaMovimiento = o.optString("fechaMovimiento"),
            fotos = fotosInformeDesde(o),
            firma = o.optString("firma"),
            // Missing estado defaults to BORRADOR.
            estado = o.optString("estado").ifBlank { "BORRADOR" },
            id = o.optLong("id", 0L),
            creadoEn = o.optLong("creadoEn", 0L),
            modificadoEn = o.optLong("modificadoEn", 0L)
        )
    }

    /**
     * firma and estado are stored untrimmed; the other text fields are trimmed.
     */
    private fun movimientoToJson(m: MovimientoPerifericos): JSONObject = JSONObject()
        .put("condiciones", m.condiciones.trim())
        .put("cliente", m.cliente.trim())
        .put("codCliente", m.codCliente.trim())
        .put("direccion", m.direccion.trim())
        .put("ciudad", m.ciudad.trim())
        .put("contacto", m.contacto.trim())
        .put("telefono", m.telefono.trim())
        .put("tipoEquipo", m.tipoEquipo.trim())
        .put("perifericos", perifericosMovAJson(m.perifericos))
        .put("motivo", m.motivo.trim())
        .put("destino", m.destino.trim())
        .put("ingeniero", m.ingeniero.trim())
        .put("cargo", m.cargo.trim())
        .put("fechaMovimiento", m.fechaMovimiento.trim())
        .put("fotos", fotosInformeAJson(m.fotos))
        .put("firma", m.firma)
        .put("estado", m.estado)
        .put("id", m.id)
        .put("creadoEn", m.creadoEn)
        .put("modificadoEn", m.modificadoEn)

    fun getMovimientosPerifericos(): List<MovimientoPerifericos> {
        val arr = loadMovimientosPerifericos()
        val list = ArrayList<MovimientoPerifericos>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(movimientoDesde(o))
        }
        return list
    }

    /**
     * Same rules as the report adders. Entries where estaVacio() is true are ignored, creadoEn is
     * kept when positive and modificadoEn is set to now.
     */
    fun addMovimientoPerifericos(m: MovimientoPerifericos): List<MovimientoPerifericos> {
        if (m.estaVacio()) return getMovimientosPerifericos()
        val ahora = System.currentTimeMillis()
        val arr = loadMovimientosPerifericos()
        arr.put(
            movimientoToJson(
                m.copy(
                    creadoEn = if (m.creadoEn > 0L) m.creadoEn else ahora,
                    modificadoEn = ahora
                )
            )
        )
        saveMovimientosPerifericos(arr)
        return getMovimientosPerifericos()
    }

    fun updateMovimientoPerifericos(index: Int, m: MovimientoPerifericos): List<MovimientoPerifericos> {
        if (m.estaVacio()) return getMovimientosPerifericos()
        val arr = loadMovimientosPerifericos()
        if (index !in 0 until arr.length()) return getMovimientosPerifericos()
        arr.put(index, movimientoToJson(m.copy(modificadoEn = System.currentTimeMillis())))
        saveMovimientosPerifericos(arr)
        return getMovimientosPerifericos()
    }

    fun removeMovimientoPerifericos(index: Int): List<MovimientoPerifericos> {
        val arr = loadMovimientosPerifericos()
        if (index !in 0 until arr.length()) return getMovimientosPerifericos()
        arr.remove(index)
        saveMovimientosPerifericos(arr)
        return getMovimientosPerifericos()
    }

    // --- Technical data sheet per model ------------------------

    private fun loadFichasTecnicas(): JSONArray {
        // Catches Throwable rather than Exception, so errors as well as exceptions while reading
        // fall back to an empty array.
        return try {
            JSONArray(prefs.getString(KEY_FICHAS_TECNICAS, "[]") ?: "[]")
        } catch (e: Throwable) {
            JSONArray()
        }
    }

    /** Stored technical data sheets. */
    fun getFichasTecnicas(): List<FichaTecnica> {
        // Within this class the sheets are written only by importFromJson and removed by clearAll.
        // Here they are read with empty strings and false as defaults.
        val arr = loadFichasTecnicas()
        val list = ArrayList<FichaTecnica>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(
                FichaTecnica(
                    marca = o.optString("marca"),
                    modelo = o.optString("modelo"),
                    imagen = o.optString("imagen"),
                    voltaje = o.optString("voltaje"),
                    alto = o.optString("alto"),
                    ancho = o.optString("ancho"),
                    profundidad = o.optString("profundidad"),
                    pesoKg = o.optString("pesoKg"),
                    cargaTermica = o.optString("cargaTermica"),
                    instalacion = o.optString("instalacion"),
                    conComputador = o.optBoolean("conComputador", false)
                )
            )
        }
        return list
    }

    /** Data sheet of a given model (case-insensitive match) or null if not loaded. */
    fun getFichaTecnica(modelo: String): FichaTecnica? {
        val m = modelo.trim()
        if (m.isEmpty()) return null
        // The stored model is also trimmed before comparing, so a sheet imported with surrounding
        // spaces still matches; the first match wins.
        return getFichasTecnicas().firstOrNull { it.modelo.trim().equals(m, ignoreCase = true) }
    }

    // --- Backup (export/import) to JSON -------------------------

    /** JSON backup of the stored data. */
    @Throws(JSONException::class)
    fun exportToJson(): String {
        // Each section is embedded as a parsed JSON value, not as an escaped string, so the backup
        // is one nested document. Corrupt sections export as empty values because the loaders fall
        // back.
        val root = JSONObject()
        // importFromJson does not read this field back.
        root.put("version", BACKUP_VERSION)
        root.put("user_name", name ?: "")
        root.put("user_role", role ?: "")
        // Customers are exported as the sorted list, which loses nothing because the stored set
        // has no order of its own.
        root.put("clientes", JSONArray(getClientes()))
        root.put("equipos", loadEquipos())
        root.put("equiposDatos", loadEquiposDatos())
        root.put("notas", loadNotas())
        root.put("notasEliminadas", loadNotasEliminadas())
        root.put("arandas", loadArandas())
        root.put("preventivos", loadPreventivos())
        root.put("historial", loadHistorial())
        root.put("checklists", loadPlantillas())
        root.put("desinstalaciones", loadDesinstalaciones())
        root.put("informesInstalacion", loadInformesInstalacion())
        root.put("informesPreinstalacion", loadInformesPreinstalacion())
        root.put("movimientosPerifericos", loadMovimientosPerifericos())
        root.put("fichasTecnicas", loadFichasTecnicas())
        // Indented with two spaces per level.
        return root.toString(2)
    }

    /** Restores a backup (overwrites the keys present in the JSON). Returns true if successful. */
    fun importFromJson(json: String): Boolean = try {
        // Invalid JSON throws here, and the method returns false before anything is staged.
        val root = JSONObject(json)
        // All changes go through one editor that is applied at the end. An exception before apply
        // leaves storage untouched, so a failed import writes nothing.
        val editor = prefs.edit()
        // Only keys present in the backup overwrite local data. Absent keys keep their current
        // values, so a backup lacking newer sections leaves those sections as they are.
        if (root.has("user_name")) editor.putString(KEY_NAME, root.optString("user_name"))
        if (root.has("user_role")) editor.putString(KEY_ROLE, root.optString("user_role"))
        if (root.has("clientes")) {
            // A present key with the wrong type or a null value reads as empty and clears that
            // section instead of being skipped.
            val arr = root.optJSONArray("clientes") ?: JSONArray()
            val set = LinkedHashSet<String>()
            for (i in 0 until arr.length()) {
                val s = arr.optString(i).trim()
                // Names are trimmed, blanks are dropped and exact duplicates are removed by the
                // set; spellings that differ only in case all stay.
                if (s.isNotEmpty()) set.add(s)
            }
            editor.putStringSet(KEY_CLIENTES, set)
        }
        if (root.has("equipos")) {
            val eq = root.optJSONObject("equipos") ?: JSONObject()
            // The tree is stored as given, without trimming keys or converting single-string
            // models; seriesDe reads both forms.
            editor.putString(KEY_EQUIPOS, eq.toString())
        }
        if (root.has("equiposDatos")) {
            val ed = root.optJSONArray("equiposDatos") ?: JSONArray()
            editor.putString(KEY_EQUIPOS_DATOS, ed.toString())
        }
        if (root.has("notas")) {
            val nt = root.optJSONArray("notas") ?: JSONArray()
            editor.putString(KEY_NOTAS, nt.toString())
        }
        if (root.has("notasEliminadas")) {
            val ne = root.optJSONArray("notasEliminadas") ?: JSONArray()
            editor.putString(KEY_NOTAS_ELIMINADAS, ne.toString())
        }
        if (root.has("arandas")) {
            val ar = root.optJSONArray("arandas") ?: JSONArray()
            editor.putString(KEY_ARANDAS, ar.toString())
        }
        if (root.has("preventivos")) {
            val pr = root.optJSONArray("preventivos") ?: JSONArray()
            editor.putString(KEY_PREVENTIVOS, pr.toString())
        }
        if (root.has("historial")) {
            val hi = root.optJSONArray("historial") ?: JSONArray()
            editor.putString(KEY_HISTORIAL, hi.toString())
        }
        if (root.has("checklists")) {
            val cl = root.optJSONArray("checklists") ?: JSONArray()
            editor.putString(KEY_CHECKLISTS, cl.toString())
        }
        if (root.has("desinstalaciones")) {
            val dv = root.optJSONArray("desinstalaciones") ?: JSONArray()
            editor.putString(KEY_DESINSTALACIONES, dv.toString())
        }
        if (root.has("informesInstalacion")) {
            val ii = root.optJSONArray("informesInstalacion") ?: JSONArray()
            editor.putString(KEY_INFORMES_INSTALACION, ii.toString())
        }
        if (root.has("informesPreinstalacion")) {
            val ip = root.optJSONArray("informesPreinstalacion") ?: JSONArray()
            editor.putString(KEY_INFORMES_PREINSTALACION, ip.toString())
        }
        if (root.has("movimientosPerifericos")) {
            val mp = root.optJSONArray("movimientosPerifericos") ?: JSONArray()
            editor.putString(KEY_MOVIMIENTOS_PERIFERICOS, mp.toString())
        }
        if (root.has("fichasTecnicas")) {
            val ft = root.optJSONArray("fichasTecnicas") ?: JSONArray()
            editor.putString(KEY_FICHAS_TECNICAS, ft.toString())
        }
        editor.apply()
        true
    } catch (e: Exception) {
        // Any exception during the import makes the result false.
        false
    }

    companion object {
        /**
         * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000. Used to move a fecha back by
         * diasAviso days.
         */
        private const val MS_POR_DIA = 86_400_000L

        /**
         * Parses dd/MM/yyyy in the default locale and time zone, giving local midnight of that
         * day, or null for blank or unparseable text. A new formatter per call avoids sharing a
         * SimpleDateFormat, which is not thread-safe.
         */
        internal fun parseFechaLocal(fecha: String): Long? {
            if (fecha.isBlank()) return null
            return try {
                SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(fecha.trim())?.time
            } catch (e: Exception) {
                null
            }
        }
        /**
         * File name passed to getSharedPreferences; a different name would open a separate, empty
         * store.
         */
        private const val PREFS_NAME = "reporte_servicio_prefs"
        /**
         * These keys name the stored values on the device. exportToJson and importFromJson use
         * their own literal field names, so renaming a key changes on-device storage only.
         */
        private const val KEY_NAME = "user_name"
        private const val KEY_ROLE = "user_role"
        private const val KEY_CLIENTES = "clientes"
        private const val KEY_EQUIPOS = "equipos"
        private const val KEY_EQUIPOS_DATOS = "equiposDatos"
        private const val KEY_NOTAS = "notas"
        // Deleted notes (equipo/usuario/alcance).
        private const val KEY_NOTAS_ELIMINADAS = "notas_eliminadas"
        private const val KEY_ARANDAS = "arandas"
        private const val KEY_PREVENTIVOS = "preventivos"
        private const val KEY_HISTORIAL = "historial"
        private const val KEY_CHECKLISTS = "checklists"
        private const val KEY_DESINSTALACIONES = "desinstalaciones"
        private const val KEY_INFORMES_INSTALACION = "informesInstalacion"
        private const val KEY_INFORMES_PREINSTALACION = "informesPreinstalacion"
        private const val KEY_MOVIMIENTOS_PERIFERICOS = "movimientosPerifericos"
        // Technical data sheets per model.
        private const val KEY_FICHAS_TECNICAS = "fichasTecnicas"

        /**
         * Written into every export as "version".
         */
        private const val BACKUP_VERSION = 4
    }
}

/*
 * STAND-IN for the company's sync server (part of ServidorSync, not of the app): the documents it
 * answers. The signed PDF of a stored report (Apache PDFBox) and the .xlsx of a stored
 * uninstallation sheet with its item tables (fastexcel).
 */
package com.example.servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static com.example.servidor.ServidorSync.texto;

final class Documentos {

    private Documentos() {}

    // ---------------------------------------------------------------- PDF of a signed report

    static byte[] pdfInforme(JsonObject inf, boolean pre, String firmadoPor, String firmadoEn, JsonObject ficha)
            throws IOException {
        try (PDDocument doc = new PDDocument()) {
            Hoja h = new Hoja(doc);
            h.titulo(pre ? "INFORME DE PREINSTALACIÓN" : "INFORME DE INSTALACIÓN (PM-ST-012)");
            h.linea("Firmado por web: " + firmadoPor + " — " + firmadoEn, true);
            h.espacio();
            String[][] campos = pre
                ? new String[][]{{"Responsable", "responsable"}, {"Fecha", "fecha"}, {"Cliente", "cliente"},
                    {"Número de visitas", "numeroVisitas"}, {"Marca", "marca"}, {"Modelo", "modelo"}, {"Serie", "serie"},
                    {"Estado del equipo", "estadoEquipo"}, {"Estado", "estado"}}
                : new String[][]{{"Responsable", "responsable"}, {"Fecha", "fecha"}, {"Cliente", "cliente"},
                    {"Marca", "marca"}, {"Modelo", "modelo"}, {"Serie", "serie"},
                    {"Versión de software", "versionSoftware"}, {"Tipo de activo", "tipoActivo"}, {"Estado", "estado"}};
            for (String[] c : campos) h.linea(c[0] + ": " + texto(inf, c[1]), false);
            String[][] secciones = pre
                ? new String[][]{{"Objetivo", "objetivo"}, {"Planteamiento", "planteamiento"}}
                : new String[][]{{"Objetivo", "objetivo"}, {"Planteamiento", "planteamiento"},
                    {"Antecedentes", "antecedentes"}, {"Trabajos realizados", "trabajos"},
                    {"Observaciones", "observaciones"}, {"Conclusiones", "conclusiones"}};
            for (String[] s : secciones) h.seccion(s[0], texto(inf, s[1]));
            if (pre) {
                if (ficha != null) {
                    h.subtitulo("Ficha técnica: " + texto(ficha, "marca") + " " + texto(ficha, "modelo"));
                    h.linea("Voltaje: " + texto(ficha, "voltaje"), false);
                    h.linea("Medidas (alto × ancho × profundidad): " + texto(ficha, "alto") + " × "
                        + texto(ficha, "ancho") + " × " + texto(ficha, "profundidad"), false);
                    h.linea("Peso (kg): " + texto(ficha, "pesoKg") + "   Carga térmica: " + texto(ficha, "cargaTermica"), false);
                    h.linea("Instalación: " + texto(ficha, "instalacion"), false);
                }
                int n = 0;
                for (JsonElement e : lista(inf, "puntos")) {
                    JsonObject p = e.getAsJsonObject();
                    h.subtitulo((++n) + ". " + texto(p, "titulo"));
                    if (!texto(p, "descripcion").isBlank()) h.parrafo(texto(p, "descripcion"));
                    for (JsonElement de : lista(p, "detalles")) {
                        JsonObject d = de.getAsJsonObject();
                        String obs = texto(d, "observacion");
                        h.parrafo("• " + texto(d, "aspecto") + ": " + texto(d, "medida") + (obs.isBlank() ? "" : " (" + obs + ")"));
                        h.fotos(lista(d, "fotos"));
                    }
                    h.fotos(lista(p, "fotos"));
                }
                h.seccion("Soluciones", texto(inf, "soluciones"));
                h.seccion("Consideraciones de ingreso", texto(inf, "consideracionesIngreso"));
                h.seccion("Conclusiones", texto(inf, "conclusiones"));
            }
            JsonArray fotos = lista(inf, "fotos");
            if (!fotos.isEmpty()) h.subtitulo("Fotos");
            h.fotos(fotos);
            h.espacio();
            h.imagen(texto(inf, "firma"), 180, 80);
            h.linea("______________________________", false);
            h.linea(texto(inf, "responsable"), true);
            h.linea(texto(inf, "cargoResponsable"), false);
            h.linea("Firmado por web por " + firmadoPor + " el " + firmadoEn, true);
            h.cerrar();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Writes lines top-down on A4 pages, starting a new page when one is full. */
    private static final class Hoja {
        private static final float MARGEN = 50;
        private final PDDocument doc;
        private final PDType1Font normal = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        private final PDType1Font negrita = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        private PDPageContentStream cs;
        private float y;

        Hoja(PDDocument doc) throws IOException {
            this.doc = doc;
            nuevaPagina();
        }

        private void nuevaPagina() throws IOException {
            if (cs != null) cs.close();
            PDPage p = new PDPage(PDRectangle.A4);
            doc.addPage(p);
            cs = new PDPageContentStream(doc, p);
            y = PDRectangle.A4.getHeight() - MARGEN;
        }

        private void sitio(float alto) throws IOException {
            if (y - alto < MARGEN) nuevaPagina();
        }

        void titulo(String t) throws IOException { escribir(t, negrita, 15); espacio(); }
        void subtitulo(String t) throws IOException { espacio(); escribir(t, negrita, 12); }
        void linea(String t, boolean fuerte) throws IOException { escribir(t, fuerte ? negrita : normal, 10); }
        void parrafo(String t) throws IOException { escribir(t, normal, 10); }
        void espacio() { y -= 8; }

        void seccion(String titulo, String cuerpo) throws IOException {
            if (cuerpo.isBlank()) return;
            subtitulo(titulo);
            parrafo(cuerpo);
        }

        /** Wraps the text to the page width; characters the standard font lacks become '?'. */
        private void escribir(String texto, PDType1Font f, float tam) throws IOException {
            float ancho = PDRectangle.A4.getWidth() - 2 * MARGEN;
            for (String parrafo : limpio(texto, f).split("\n", -1)) {
                List<String> lineas = new ArrayList<>();
                StringBuilder actual = new StringBuilder();
                for (String palabra : parrafo.split(" ")) {
                    String prueba = actual.length() == 0 ? palabra : actual + " " + palabra;
                    if (actual.length() > 0 && f.getStringWidth(prueba) / 1000 * tam > ancho) {
                        lineas.add(actual.toString());
                        actual = new StringBuilder(palabra);
                    } else {
                        actual = new StringBuilder(prueba);
                    }
                }
                lineas.add(actual.toString());
                for (String l : lineas) {
                    sitio(tam + 4);
                    y -= tam + 4;
                    cs.beginText();
                    cs.setFont(f, tam);
                    cs.newLineAtOffset(MARGEN, y);
                    cs.showText(l);
                    cs.endText();
                }
            }
        }

        private static String limpio(String t, PDType1Font f) {
            StringBuilder sb = new StringBuilder();
            for (char c : t.replace("\r", "").replace("\t", " ").toCharArray()) {
                if (c == '\n') { sb.append(c); continue; }
                try {
                    f.encode(String.valueOf(c));
                    sb.append(c);
                } catch (IllegalArgumentException | IOException e) {
                    sb.append(c == '–' || c == '—' ? '-' : '?');
                }
            }
            return sb.toString();
        }

        void fotos(JsonArray fotos) throws IOException {
            int n = 0;
            for (JsonElement e : fotos) {
                JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : null;
                String b64 = o != null ? texto(o, "imagen") : e.getAsString();
                if (imagen(b64, 240, 180)) {
                    n++;
                    String pie = o != null ? texto(o, "pie") : "";
                    linea("Foto " + n + (pie.isBlank() ? "" : ": " + pie), false);
                }
            }
        }

        /** Draws a base64 image scaled into ancho × alto; false when there is none or it can't be read. */
        boolean imagen(String b64, float ancho, float alto) throws IOException {
            if (b64 == null || b64.isBlank()) return false;
            PDImageXObject img;
            try {
                String datos = b64.startsWith("data:") ? b64.substring(b64.indexOf(',') + 1) : b64;
                img = PDImageXObject.createFromByteArray(doc, Base64.getMimeDecoder().decode(datos), "img");
            } catch (IOException | IllegalArgumentException e) {
                return false;
            }
            float escala = Math.min(ancho / img.getWidth(), alto / img.getHeight());
            float w = img.getWidth() * escala;
            float h = img.getHeight() * escala;
            sitio(h + 4);
            y -= h + 4;
            cs.drawImage(img, MARGEN, y, w, h);
            return true;
        }

        void cerrar() throws IOException {
            cs.close();
        }
    }

    // ---------------------------------------------------------------- .xlsx of an uninstallation sheet

    static byte[] xlsxDesinstalacion(JsonObject d) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Workbook wb = new Workbook(out, "ReporteServicio", "1.0");
        Worksheet ws = wb.newWorksheet("Desinstalacion");
        ws.width(0, 34);
        ws.width(1, 50);
        int r = 0;
        ws.value(r, 0, "FM-IDE-010 Hoja de desinstalación");
        ws.style(r++, 0).bold().set();
        String[][] campos = {{"Fecha", "fecha"}, {"Hora", "hora"}, {"Motivo", "motivo"},
            {"Estado contractual", "estadoContractual"}, {"Destino final", "destinoFinal"}, {"Cliente", "cliente"},
            {"Marca", "marca"}, {"Modelo", "modelo"}, {"Serie", "serie"}, {"Año de fabricación", "anioFabricacion"},
            {"Código SIMED", "codigoSimed"}, {"Estado del equipo", "estadoEquipo"},
            {"Fecha entrega logística", "fechaEntregaLogistica"}, {"Fecha retiro logística", "fechaRetiroLogistica"},
            {"Fecha último mantenimiento", "fechaUltimoMantenimiento"}, {"Estado físico", "estadoFisico"},
            {"Estado de pintura", "estadoPintura"}, {"Estado general", "estadoGeneral"},
            {"Observaciones de coordinación", "observacionesCoordinacion"}};
        for (String[] c : campos) {
            ws.value(r, 0, c[0]);
            ws.value(r++, 1, texto(d, c[1]));
        }
        r++;
        ws.value(r, 0, "Preparativos previos");
        ws.style(r++, 0).bold().set();
        JsonElement checklist = d.get("checklist");
        if (checklist != null && checklist.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : checklist.getAsJsonObject().entrySet()) {
                ws.value(r, 0, e.getKey());
                ws.value(r++, 1, e.getValue().getAsString());
            }
        }
        r++;
        String[][] responsables = {{"Responsable del cliente", "responsableCliente"},
            {"Responsable técnico", "responsableTecnico"}, {"Responsable de logística", "responsableLogistica"}};
        for (String[] c : responsables) {
            JsonElement e = d.get(c[1]);
            JsonObject o = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            ws.value(r, 0, c[0]);
            ws.value(r++, 1, texto(o, "nombre") + (texto(o, "firma").isBlank() ? "" : " (firmado)"));
            if (!texto(o, "observaciones").isBlank()) ws.value(r++, 1, texto(o, "observaciones"));
        }
        String[][] tablas = {{"Perifericos", "perifericos"}, {"Accesorios", "accesorios"}, {"Cables", "cables"},
            {"Repuestos", "repuestos"}};
        for (String[] t : tablas) {
            Worksheet hoja = wb.newWorksheet(t[0]);
            String[] columnas = {"nombre", "estado", "cantidad", "detalle"};
            for (int c = 0; c < columnas.length; c++) {
                hoja.value(0, c, columnas[c].substring(0, 1).toUpperCase() + columnas[c].substring(1));
                hoja.style(0, c).bold().set();
                hoja.width(c, 24);
            }
            int f = 1;
            for (JsonElement e : lista(d, t[1])) {
                for (int c = 0; c < columnas.length; c++) hoja.value(f, c, texto(e.getAsJsonObject(), columnas[c]));
                f++;
            }
        }
        wb.finish();
        return out.toByteArray();
    }

    private static JsonArray lista(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}

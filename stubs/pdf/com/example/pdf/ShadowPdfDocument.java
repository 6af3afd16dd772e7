/*
 * STAND-IN for the native part of android.graphics.pdf.PdfDocument, which Robolectric (this app's
 * host in the tests and the README's start run) does not have. Not part of the app: it is
 * registered for every Robolectric run in src/test/resources/robolectric.properties, and the app
 * keeps calling PdfDocument as on a device.
 *
 * Each startPage gives a Page whose Canvas draws into a white ARGB bitmap of the page's size;
 * finishPage keeps that bitmap; writeTo writes a real minimal PDF with one page per bitmap, each
 * page being that bitmap as an RGB image (FlateDecode) drawn over the whole page.
 * The bitmaps hold what was drawn in Robolectric's NATIVE graphics mode.
 */
package com.example.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject
    private PdfDocument real;

    private final List<Bitmap> paginas = new ArrayList<>();
    private Page actual;
    private Bitmap bitmapActual;
    private boolean cerrado;

    @Implementation
    protected Page startPage(PageInfo pageInfo) {
        siCerrado();
        if (actual != null) throw new IllegalStateException("Current page not finished!");
        if (pageInfo == null) throw new IllegalArgumentException("page cannot be null");
        // Pages are drawn into a bitmap, and writeTo embeds each page as a single image. Text and
        // shapes therefore end up rasterized and unselectable, unlike a device, where PdfDocument
        // writes what was drawn as PDF content.
        bitmapActual = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmapActual.eraseColor(Color.WHITE);
        actual = ReflectionHelpers.callConstructor(Page.class,
            ClassParameter.from(Canvas.class, new Canvas(bitmapActual)),
            ClassParameter.from(PageInfo.class, pageInfo));
        return actual;
    }

    @Implementation
    protected void finishPage(Page page) {
        siCerrado();
        if (page == null) throw new IllegalArgumentException("page cannot be null");
        if (page != actual) throw new IllegalStateException("invalid page");
        if (page.getCanvas() == null) throw new IllegalStateException("page already finished");
        List<PageInfo> infos = ReflectionHelpers.getField(real, "mPages");
        infos.add(page.getInfo());
        paginas.add(bitmapActual);
        // As on a device: a finished page has no canvas any more (Page.isFinished()).
        ReflectionHelpers.setField(page, "mCanvas", null);
        actual = null;
        bitmapActual = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        siCerrado();
        if (actual != null) throw new IllegalStateException("Current page not finished!");
        if (out == null) throw new IllegalArgumentException("out cannot be null!");
        Pdf pdf = new Pdf();
        int n = paginas.size();
        // Objects: 1 catalog, 2 page tree, then per page: page, contents, image.
        pdf.objeto("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        pdf.objeto("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        for (int i = 0; i < n; i++) {
            Bitmap b = paginas.get(i);
            int w = b.getWidth();
            int h = b.getHeight();
            int pag = 3 + 3 * i;
            pdf.objeto("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "]"
                + " /Resources << /XObject << /Im0 " + (pag + 2) + " 0 R >> >> /Contents " + (pag + 1) + " 0 R >>");
            pdf.flujo("", ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII));
            pdf.flujo("/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", rgbComprimido(b));
        }
        out.write(pdf.cerrar());
        out.flush();
    }

    @Implementation
    protected void close() {
        if (!cerrado) ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mCloseGuard"), "close");
        cerrado = true;
        paginas.clear();
        actual = null;
        bitmapActual = null;
    }

    private void siCerrado() {
        if (cerrado) throw new IllegalStateException("document is closed!");
    }

    /** The bitmap's pixels, top row first, as RGB bytes over white, deflated. */
    private static byte[] rgbComprimido(Bitmap b) throws IOException {
        int w = b.getWidth();
        int h = b.getHeight();
        int[] fila = new int[w];
        byte[] rgb = new byte[w * 3];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(bytes)) {
            for (int y = 0; y < h; y++) {
                b.getPixels(fila, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    int c = fila[x];
                    int a = c >>> 24;
                    rgb[3 * x] = (byte) sobreBlanco((c >> 16) & 0xff, a);
                    rgb[3 * x + 1] = (byte) sobreBlanco((c >> 8) & 0xff, a);
                    rgb[3 * x + 2] = (byte) sobreBlanco(c & 0xff, a);
                }
                z.write(rgb);
            }
        }
        return bytes.toByteArray();
    }

    private static int sobreBlanco(int canal, int alfa) {
        // Transparency is flattened over white. For example, channel 200 at alpha 128 gives
        // (200*128 + 255*127) / 255 = 227 after integer division; a device's PDF keeps the
        // transparency.
        return (canal * alfa + 255 * (255 - alfa)) / 255;
    }

    /** A PDF file written object by object, with its cross-reference table. */
    private static final class Pdf {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();
        private final List<Integer> posiciones = new ArrayList<>();

        Pdf() {
            texto("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        }

        void objeto(String cuerpo) {
            posiciones.add(b.size());
            texto(posiciones.size() + " 0 obj\n" + cuerpo + "\nendobj\n");
        }

        void flujo(String dicc, byte[] datos) {
            posiciones.add(b.size());
            texto(posiciones.size() + " 0 obj\n<< " + dicc + "/Length " + datos.length + " >>\nstream\n");
            b.write(datos, 0, datos.length);
            texto("\nendstream\nendobj\n");
        }

        byte[] cerrar() {
            int xref = b.size();
            StringBuilder t = new StringBuilder("xref\n0 " + (posiciones.size() + 1) + "\n0000000000 65535 f \n");
            for (int p : posiciones) t.append(String.format("%010d 00000 n \n", p));
            t.append("trailer\n<< /Size ").append(posiciones.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
            texto(t.toString());
            return b.toByteArray();
        }

        private void texto(String s) {
            byte[] d = s.getBytes(StandardCharsets.ISO_8859_1);
            b.write(d, 0, d.length);
        }
    }
}

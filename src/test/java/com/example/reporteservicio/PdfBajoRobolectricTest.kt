package com.example.reporteservicio

import androidx.test.core.app.ApplicationProvider
import com.example.reporteservicio.data.Desinstalacion
import com.example.reporteservicio.data.DesinstalacionItem
import com.example.reporteservicio.ui.generarPdfDesinstalacion
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Issue 12: a PDF that the app makes with PdfDocument under Robolectric is a real PDF holding what it drew. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfBajoRobolectricTest {
    @Test
    fun elPdfDeLaAppTienePaginasConLoDibujado() {
        val d = Desinstalacion(
            cliente = "Hospital Central", modelo = "XN-1000", serie = "S-001",
            perifericos = listOf(DesinstalacionItem("Impresora", "OK", "1", "HP"))
        )
        val bytes = generarPdfDesinstalacion(ApplicationProvider.getApplicationContext(), d)
        File("target/pdf-desinstalacion-prueba.pdf").writeBytes(bytes)
        Loader.loadPDF(bytes).use { pdf ->
            assertTrue(pdf.numberOfPages >= 1)
            val pagina = pdf.getPage(0)
            assertEquals(595f, pagina.mediaBox.width)
            val res = pagina.resources
            val img = res.getXObject(res.xObjectNames.first()) as PDImageXObject
            val bmp = img.image
            var oscuros = 0
            for (y in 0 until bmp.height step 2) for (x in 0 until bmp.width step 2) {
                if ((bmp.getRGB(x, y) and 0xff) < 128) oscuros++
            }
            assertTrue("la página no tiene nada dibujado", oscuros > 100)
        }
    }
}

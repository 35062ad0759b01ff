package com.midavex.auxlib;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Clase para codificar una imagen en Base64
 */
public class Encoder64 {

    /**
     * Devolver la cadena
     * @param bm Bitmap
     * @param format Formato de la imagen
     * @param quality Calidad de la imagen
     * @return Devuelve la imagen codificada en Base64
     */
    public static String encodeToBase64(Bitmap bm, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality is a 0–100 hint; lossless formats such as PNG ignore it.
        bm.compress(format, quality, baos);

        byte[] byteArrayImage = baos.toByteArray();

        // DEFAULT wraps the output with line breaks, so receivers must accept embedded newlines.
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    /**
     * Descifrar una imagen
     * @param ims imagen en Base64
     * @return devolver un array de bytes con el contenido de la imagen
     */
    public static byte[] decodeImage(String ims) {
        return org.kobjects.base64.Base64.decode(ims);
    }

}

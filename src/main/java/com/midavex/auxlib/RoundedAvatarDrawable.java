package com.midavex.auxlib;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Avatar de un operario recortado en círculo.
 */
public class RoundedAvatarDrawable {

    private final Bitmap bitmap;

    /**
     * The circle takes the shorter side of the image, centred on its top-left square.
     */
    public RoundedAvatarDrawable(Bitmap foto) {
        int lado = Math.min(foto.getWidth(), foto.getHeight());
        bitmap = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(foto, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawCircle(lado / 2f, lado / 2f, lado / 2f, paint);
    }

    public RoundedAvatarDrawable(Drawable foto) {
        this(((BitmapDrawable) foto).getBitmap());
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}

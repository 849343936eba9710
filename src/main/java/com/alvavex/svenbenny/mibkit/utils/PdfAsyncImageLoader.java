package com.alvavex.svenbenny.mibkit.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.model.PdfBlock;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders a PdfBlock's page into a bitmap of the given size off the main thread, then shows it in
 * place of the loader image. A shared asset's page is rendered once and kept under its vertical id.
 */
public class PdfAsyncImageLoader {

    private static final Map<String, Bitmap> sharedAssetPages = new HashMap<>();

    private final int width;
    private final int height;
    private final PdfBlock pdfBlock;

    public PdfAsyncImageLoader(int width, int height, Context context, PdfBlock pdfBlock) {
        this.width = width;
        this.height = height;
        this.pdfBlock = pdfBlock;
    }

    @SuppressLint("StaticFieldLeak")
    public void loadBitmap(final File pdfFile, final ImageView imageView, final ImageView progressImageView, final String sharedAssetVerticalId, final boolean isSharedAsset) {
        // AsyncTask runs one task at a time, so the shared map is never used by two at once.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = isSharedAsset ? sharedAssetPages.get(sharedAssetVerticalId) : null;
                if (bitmap == null) {
                    bitmap = render(pdfFile);
                    if (isSharedAsset) {
                        sharedAssetPages.put(sharedAssetVerticalId, bitmap);
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
                progressImageView.setVisibility(View.GONE);
            }
        }.execute();
    }

    private Bitmap render(File pdfFile) {
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
             PdfRenderer.Page page = renderer.openPage(pdfBlock.getPage())) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Pages are drawn on white, as on paper; the bitmap starts transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

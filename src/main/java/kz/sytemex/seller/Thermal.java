/*
 * Turns a one-page PDF label, or a drawn test pattern, into a white bitmap sized to the label roll
 * at 8 dots per millimetre, then packs it into a one-bit printer job. render checks the page count
 * and the page size against the roll, turns the page a quarter turn when its orientation differs,
 * and scales and centres it; sample draws a framed test label instead. encode thresholds every
 * pixel and wraps the packed rows in ZPL or TSPL commands, with ascii writing the command text.
 * sheet supplies the blank canvas for both drawing paths, and no state is kept between calls.
 */
package kz.sytemex.seller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class Thermal {
    // Sizes are in millimetres; the printer has 8 dots per millimetre (203 dpi).
    static Bitmap sheet(int width, int height) {
        // A 58 × 40 mm roll gives 464 × 320 dots, so the width is always a multiple of 8, as
        // encode's byte packing needs.
        Bitmap bitmap = Bitmap.createBitmap(width * 8, height * 8, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap is transparent, with colour channels of 0, which encode would
        // read as black, so the sheet starts white.
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    static Bitmap sample(int width, int height) {
        Bitmap bitmap = sheet(width, height);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        // The frame is inset 14 dots, about 1.75 mm, from each edge.
        canvas.drawRect(14, 14, bitmap.getWidth() - 14, bitmap.getHeight() - 14, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        int centerX = bitmap.getWidth() / 2;
        int centerY = bitmap.getHeight() / 2;
        paint.setTextSize(36);
        paint.setFakeBoldText(true);
        canvas.drawText("SyteMex  /  ТЕСТ", centerX, centerY - 68, paint);
        paint.setFakeBoldText(false);
        paint.setTextSize(24);
        canvas.drawText("НЕ ДЛЯ ОТГРУЗКИ", centerX, centerY - 25, paint);
        for (int index = 0; index < 12; index++) {
            // Twelve bars start 126 dots left of centre at a 22-dot pitch, so the last one starts
            // 116 dots right of centre; widths cycle through 2 to 6 dots.
            int x = centerX - 126 + index * 22;
            int barWidth = 2 + index % 5;
            canvas.drawRect(x, centerY, x + barWidth, centerY + 46, paint);
        }
        canvas.drawText(width + " × " + height + " мм   /   203 dpi", centerX, centerY + 96, paint);
        return bitmap;
    }

    static Bitmap render(File file, int width, int height) throws IOException {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            if (renderer.getPageCount() != 1) {
                throw new IllegalArgumentException("Ожидалась одна этикетка. Проверьте PDF.");
            }
            try (PdfRenderer.Page page = renderer.openPage(0)) {
                int pdfWidth = page.getWidth();
                int pdfHeight = page.getHeight();
                // Rotate the page when its orientation differs from the label roll.
                boolean rotate = (pdfWidth > pdfHeight) != (width > height);
                float printedWidth = rotate ? pdfHeight : pdfWidth;
                float printedHeight = rotate ? pdfWidth : pdfHeight;
                // PDF points to millimetres; allow 2 mm tolerance.
                if (Math.abs(printedWidth * 25.4d / 72 - width) > 2 || Math.abs(printedHeight * 25.4d / 72 - height) > 2) {
                    throw new IllegalArgumentException("Размер PDF не совпадает с рулоном. Проверьте формат в настройках.");
                }
                Bitmap bitmap = sheet(width, height);
                // The smaller factor keeps the whole page on the sheet; a 164.4 × 113.4 pt page on
                // a 58 × 40 mm roll scales by about 2.82 on both axes.
                float scale = Math.min(width * 8f / printedWidth, height * 8f / printedHeight);
                Matrix matrix = new Matrix();
                if (rotate) {
                    matrix.setRotate(90);
                    // Rotating by 90 maps x to minus y, putting the page at x from minus pdfHeight
                    // to 0, so this shift moves it back onto the sheet.
                    matrix.postTranslate(pdfHeight, 0);
                }
                matrix.postScale(scale, scale);
                // Any dots left over after scaling are split evenly on both sides.
                matrix.postTranslate((width * 8 - printedWidth * scale) / 2,
                        (height * 8 - printedHeight * scale) / 2);
                page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                return bitmap;
            }
        }
    }

    // Builds a ZPL job when zpl is true, otherwise a TSPL job.
    static byte[] encode(Bitmap bitmap, boolean zpl) throws IOException {
        int widthDots = bitmap.getWidth();
        int heightDots = bitmap.getHeight();
        int bytesPerLine = widthDots / 8;
        byte[] bits = new byte[bytesPerLine * heightDots];
        int black = 0;
        int[] pixels = new int[widthDots];
        for (int y = 0; y < heightDots; y++) {
            bitmap.getPixels(pixels, 0, widthDots, 0, y, widthDots, 1);
            for (int x = 0; x < widthDots; x++) {
                int color = pixels[x];
                // The weights sum to 10, so gray runs from 0 to 2550; a mid gray of (128, 128,
                // 128) gives 1280 and prints black.
                int gray = Color.red(color) * 3 + Color.green(color) * 6 + Color.blue(color);
                if (gray < 1600) {
                    // The leftmost pixel takes the high bit; x = 10 sets mask 0x20 in byte 1 of
                    // the row.
                    bits[y * bytesPerLine + x / 8] |= 0x80 >> x % 8;
                    black++;
                }
            }
        }
        // Reject nearly blank or nearly solid images.
        if (black < 100 || black > widthDots * heightDots * 0.75) {
            throw new IllegalArgumentException("Проверьте изображение в PDF. Печать остановлена.");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (zpl) {
            // The ^GFA fields are the total bytes, the bytes again and the bytes per row, followed
            // by two hex digits per byte.
            ascii(out, "^XA^PW" + widthDots + "^LL" + heightDots + "^LH0,0^FO0,0^GFA,"
                    + bits.length + "," + bits.length + "," + bytesPerLine + ",");
            for (byte value : bits) {
                out.write("0123456789ABCDEF".charAt((value & 0xff) >> 4));
                out.write("0123456789ABCDEF".charAt(value & 0x0f));
            }
            ascii(out, "^FS^PQ1^XZ\r\n");
        } else {
            // At 8 dots per millimetre, the bytes per row equal the width in millimetres, and the
            // height in dots divided by 8 gives the height in millimetres.
            ascii(out, "SIZE " + bytesPerLine + " mm," + heightDots / 8
                    + " mm\r\nDIRECTION 1\r\nREFERENCE 0,0\r\nCLS\r\nBITMAP 0,0," + bytesPerLine
                    + "," + heightDots + ",0,");
            // TSPL expects inverted bits (0 = black).
            for (byte value : bits) {
                // write keeps only the low 8 bits of the inverted int.
                out.write(~value);
            }
            ascii(out, "\r\nPRINT 1,1\r\n");
        }
        return out.toByteArray();
    }

    static void ascii(ByteArrayOutputStream out, String value) throws IOException {
        out.write(value.getBytes(StandardCharsets.US_ASCII));
    }

}

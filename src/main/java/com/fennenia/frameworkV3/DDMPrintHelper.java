/*
 * Sends a list of bitmaps to the Android print framework as one photo job, with one PDF page per
 * bitmap. PrintBitmap builds an anonymous PrintDocumentAdapter and hands it to the PrintManager.
 * Its onLayout opens a fresh PrintedPdfDocument for the new attributes and reports the page count.
 * Its onWrite draws each requested bitmap, scaled and centred through getMatrix, writes the PDF to
 * the given descriptor, and then closes both. The adapter keeps the document and the last
 * attributes between calls, so a later write can rebuild the document after an earlier write has
 * closed it.
 */
package com.fennenia.frameworkV3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DDMPrintHelper {


    /**
     * The adapter keeps a reference to bmps and reads it only when the framework calls onWrite, so
     * changes made to the list after this call still appear in the print; jobName names both the
     * print job and the document.
     */
    public static void PrintBitmap(final String jobName, final ArrayList<Bitmap> bmps, final Context context) {
        // Adapter that renders each bitmap onto its own PDF page
        PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {
            // These are the attributes from the latest onLayout, and onWrite uses them to recreate
            // the document when a previous write or cancel has set it to null.
            private PrintAttributes mAttributes;
            final ArrayList<Bitmap> mBitmaps = bmps;
            PrintedPdfDocument mPdfDocument;

            // The second argument of onLayoutFinished is true whenever the new attributes differ
            // from the old ones, which tells the framework that the content must be written again.
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback,
                                 Bundle metadata) {
                // Closes the document from any earlier layout so that only one is open at a time.
                if (mPdfDocument != null)
                    mPdfDocument.close();
                mPdfDocument = new PrintedPdfDocument(context, newAttributes);
                // Respond to cancellation request
                if (cancellationSignal.isCanceled()) {
                    // The document has already been created for the new attributes at this point,
                    // and the attributes are still saved so that a later write can use them.
                    callback.onLayoutCancelled();
                    mAttributes = newAttributes;
                    return;
                }

                // One page per bitmap
                int pages = mBitmaps.size();

                // Return print information to print framework
                PrintDocumentInfo info = new PrintDocumentInfo
                        .Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                        .setPageCount(pages)
                        .build();
                // Content layout reflow is complete
                callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
                mAttributes = newAttributes;
            }

            @Override
            public void onWrite(final PageRange[] pages,
                                final ParcelFileDescriptor destination,
                                final CancellationSignal cancellationSignal,
                                final WriteResultCallback callback) {
                // A write after an earlier one (preview, then the print) has no new layout.
                if (mPdfDocument == null)
                    mPdfDocument = new PrintedPdfDocument(context, mAttributes);
                try {
                    // The index i is both the bitmap index and the page number; for example, with
                    // five bitmaps and requested ranges 0-1 and 3-3, only pages 0, 1 and 3 are
                    // drawn.
                    for (int i = 0; i < mBitmaps.size(); i++) {
                        // only render pages inside one of the requested ranges
                        boolean inRange = false;
                        // The first range that contains i ends the scan.
                        for (int r = 0; r < pages.length; r++) {
                            if ((pages[r].getStart() <= i) &&
                                    (pages[r].getEnd() >= i)) {
                                inRange = true;
                                break;
                            }
                        }
                        if (inRange) {
                            // The page is started before the cancel check, so on cancel that open
                            // page is discarded when the document closes.
                            PdfDocument.Page page =
                                    mPdfDocument.startPage(i);

                            // check for cancellation
                            if (cancellationSignal.isCanceled()) {
                                callback.onWriteCancelled();
                                mPdfDocument.close();
                                // Setting this to null makes the finally block skip a second
                                // close, while the destination is still closed there.
                                mPdfDocument = null;
                                return;
                            }

                            // draw page
                            Bitmap bitmap = mBitmaps.get(i);
                            // The content rect is the printable area of the page, and the matrix
                            // fits the bitmap inside it.
                            Matrix matrix = getMatrix(bitmap.getWidth(), bitmap.getHeight(), new RectF(page.getInfo().getContentRect()));
                            page.getCanvas().drawBitmap(bitmap, matrix, null);

                            // rendering is complete, so page can be finalized
                            mPdfDocument.finishPage(page);
                        }
                    }

                    // write bytes to the output stream
                    try {
                        mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                    } catch (IOException iox) {
                        Log.e(LOG_TAG, "Error writing printed content", iox);
                        // No error text is passed to the framework here.
                        callback.onWriteFailed(null);
                        return;
                    }
                    // The callback reports all pages even when only some ranges were drawn.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } finally {
                    // This block runs on every exit, including the early returns, and leaves the
                    // document null so the next onWrite rebuilds it from mAttributes.
                    if (mPdfDocument != null) {
                        // close the document
                        mPdfDocument.close();
                        mPdfDocument = null;
                    }

                    if (destination != null) {
                        // close the output stream
                        try {
                            // An error while closing the descriptor is ignored.
                            destination.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        };

        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        // If the print service lookup returns null, the user is asked to set up a printer instead.
        if (printManager != null) {
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
            // Colour output and an unknown portrait media size are only the initial defaults of
            // the print dialog.
            builder.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT);
            printManager.print(jobName, printAdapter, builder.build());
        } else {
            // The toast uses DDMActivity.sInstance, not the context that was passed in.
            Toast.makeText(DDMActivity.sInstance, "Please setup a printer.", Toast.LENGTH_SHORT).show();
        }
    }

    // Scales the image to fit the content rect and centers it
    private static Matrix getMatrix(int imageWidth, int imageHeight, RectF content) {
        Matrix matrix = new Matrix();
        // Uses the smaller ratio so the whole image fits; for example, a 1000x500 image in a
        // 500x700 rect gives a scale of min(0.5, 1.4) = 0.5, so the image becomes 500x250 with
        // offsets 0 and (700-250)/2 = 225.
        float scale = Math.min(content.width() / imageWidth, content.height() / imageHeight);
        matrix.postScale(scale, scale);
        float translationX = (content.width() - (imageWidth * scale)) / 2;
        float translationY = (content.height() - (imageHeight * scale)) / 2;
        matrix.postTranslate(translationX, translationY);
        return matrix;
    }

    /**
     * This tag is used by the error log in onWrite.
     */
    static final String LOG_TAG = "DDMPrintHeler";
}

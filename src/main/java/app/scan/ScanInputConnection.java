/*
 * Wraps an InputConnection so that content committed by an input method, such as an image, is
 * rebuilt as a ContentPayload and offered to the ReceiverView held as the scanner's target. When
 * the receiver returns null, the content counts as consumed. Any other result, or a failed
 * permission request, passes the original call on to the wrapped connection.
 */
package app.scan;

import common.TaggedValue;

import compat.ContentBuilder;
import compat.ContentPayload;
import compat.ContentReceivers;
import compat.LegacyContentBuilder;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.ContentInfoCompat;

import widget.ReceiverView;

public final class ScanInputConnection extends InputConnectionWrapper {
    public final BarcodeScanner scanner;

    public ScanInputConnection(InputConnection inputConnection, BarcodeScanner scanner) {
        // Passing false means the wrapped target cannot be replaced later through setTarget.
        super(inputConnection, false);
        this.scanner = scanner;
    }

    @Override // android.view.inputmethod.InputConnectionWrapper, android.view.inputmethod.InputConnection
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle bundle) {
        ContentBuilder builder;
        TaggedValue content = inputContentInfo == null ? null : new TaggedValue(new TaggedValue(inputContentInfo, 4), 5);
        // This flag asks for read permission on the content URI.
        if ((flags & INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            // If the permission request fails, no payload is built and the call goes to the
            // wrapped connection unchanged.
            try {
                ((InputContentInfo) ((TaggedValue) content.value).value).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return super.commitContent(inputContentInfo, flags, bundle);
            }
        }
        InputContentInfo contentInfo = (InputContentInfo) ((TaggedValue) content.value).value;
        ClipData clipData = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        // API 31 and above use one builder and older releases use the legacy one. Both record
        // the input method as the source.
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new TaggedValue(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD);
        } else {
            LegacyContentBuilder legacyBuilder = new LegacyContentBuilder();
            builder = legacyBuilder;
            legacyBuilder.clip = clipData;
            legacyBuilder.source = ContentInfoCompat.SOURCE_INPUT_METHOD;
        }
        // The link URI from the input method is carried over to the payload.
        builder.setLinkUri(contentInfo.getLinkUri());
        Bundle extras = bundle;
        // The caller's bundle is copied, never changed, and the content info is added under the
        // extras key so the receiver can reach it.
        if ((flags & INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            if (bundle == null) {
                extras = new Bundle();
            } else {
                extras = new Bundle(bundle);
            }
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo);
        }
        builder.setExtras(extras);
        ContentPayload payload = builder.build();
        // A null result from performReceive means the receiver took the content, so true is
        // returned without forwarding.
        if (ContentReceivers.performReceive((ReceiverView) this.scanner.target, payload) == null) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, bundle);
    }
}

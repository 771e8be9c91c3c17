package app.timezone.assets;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.threeten.bp.zone.TzdbZoneRulesProvider;
import org.threeten.bp.zone.ZoneRulesInitializer;
import org.threeten.bp.zone.ZoneRulesProvider;

/**
 * Registers the time-zone rules stored in an asset file.
 */
final class AssetZoneRulesLoader extends ZoneRulesInitializer {

    private final Context context;
    private final String assetName;

    /**
     * @param context   the android context
     * @param assetName the asset holding the zone rules
     */
    AssetZoneRulesLoader(Context context, String assetName) {
        this.context = context;
        this.assetName = assetName;
    }

    @Override
    protected void initializeProviders() {
        InputStream is = null;
        TzdbZoneRulesProvider data;
        try {
            is = context.getAssets().open(assetName);
            data = new TzdbZoneRulesProvider(is);
        } catch (IOException e) {
            // A missing or unreadable asset is fatal: zone rules cannot be registered without it,
            // so the failure surfaces as an unchecked exception.
            throw new IllegalStateException(assetName + " missing from assets", e);
        } finally {
            // The stream stays null when open itself threw, so close is attempted only on a stream
            // that was actually opened.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    // ignore exception in close
                }
            }
        }
        // Registration happens only after the stream is closed, and only when parsing succeeded; a
        // failed open or parse throws before reaching it.
        ZoneRulesProvider.registerProvider(data);
    }
}

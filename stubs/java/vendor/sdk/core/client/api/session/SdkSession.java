// Stand-in for the vendor SDK's session (vendor.sdk.*): opens no session.
package vendor.sdk.core.client.api.session;

import android.content.Context;

public class SdkSession {
    public SdkSession(Context context) {
    }
}

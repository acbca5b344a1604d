// Stand-in for the vendor SDK's setup (vendor.sdk.*): sets nothing up.
package vendor.sdk.core.client.api.setup;

public class SdkSetup {
}

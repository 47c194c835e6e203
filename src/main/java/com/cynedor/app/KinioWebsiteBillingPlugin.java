/*
 * The website counterpart of KinioBillingPlugin's stored paid access, on KinioPaidAccess's website
 * mode with its own preferences. paidStatus, acceptEntitlement and clearPaidAccess answer as the
 * store plugin's do. verificationProof hands the readiness token, product and purchase token to
 * KinioPaidAccess.proof, with no store purchase lookup and no integrity token; the receipt that
 * the website server signs in return is then given to acceptEntitlement.
 */
package com.cynedor.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KinioWebsiteBilling")
public class KinioWebsiteBillingPlugin extends Plugin {
    private KinioPaidAccess paid;

    @Override
    public void load() {
        paid = new KinioPaidAccess(getContext(), true);
    }

    @PluginMethod
    public void paidStatus(PluginCall call) {
        call.resolve(paid.status());
    }

    @PluginMethod
    public void acceptEntitlement(PluginCall call) {
        try {
            boolean stored = paid.accept(call.getString("entitlement", ""));
            JSObject out = paid.status();
            out.put("stored", stored);
            out.put("accepted", paid.wasAccepted());
            call.resolve(out);
        } catch (Exception e) {
            result(call, "rejected");
        }
    }

    @PluginMethod
    public void clearPaidAccess(PluginCall call) {
        boolean cleared = paid.clear();
        JSObject out = paid.status();
        out.put("stored", cleared);
        call.resolve(out);
    }

    @PluginMethod
    public void verificationProof(PluginCall call) {
        if (!paid.configured()) {
            result(call, "unconfigured");
            return;
        }
        try {
            JSObject proof = paid.proof(call.getString("readiness", ""), call.getString("productId", ""), call.getString("purchaseToken", ""));
            proof.put("status", "ok");
            call.resolve(proof);
        } catch (Exception e) {
            result(call, "rejected");
        }
    }

    private void result(PluginCall call, String status) {
        JSObject out = new JSObject();
        out.put("status", status);
        call.resolve(out);
    }
}

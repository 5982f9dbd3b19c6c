package com.calmefen.vpnfree.api;

import android.content.Intent;
import com.calmefen.vpnfree.api.IOpenVPNStatusCallback;

interface IOpenVPNAPIService {
    Intent prepare(String packageName);
    void startProfile(String profileUUID);
    void startVPN(String inlineConfig);
    void disconnect();
    void registerStatusCallback(IOpenVPNStatusCallback cb);
    void setCountryCode_APIService(String countryCode);
}

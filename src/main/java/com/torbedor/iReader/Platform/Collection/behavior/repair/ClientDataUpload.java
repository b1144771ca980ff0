/*
 * Uploads the client data that ClientInfoUtil gathers when this object is constructed, under the
 * name "client", through UploadTask. On success it recomputes the client-data signature at that
 * moment and stores it in preferences under "clientdatasign". A failure changes nothing, so the
 * stored signature keeps its previous value.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.tools.LOG;

public class ClientDataUpload extends UploadTask {

    public ClientDataUpload() {
        super("client", ClientInfoUtil.getClientData());
    }

    @Override
    protected void onUploadFail() {
    }

    @Override
    protected void onUploadSuccess() {

        LOG.d("ClientData Upload success");

        // 更新签名
        String sign = ClientInfoUtil.getClientDataSign(BEvent.getAppContext());
        SPHelperTemp.getInstance().setString("clientdatasign", sign);
    }
}

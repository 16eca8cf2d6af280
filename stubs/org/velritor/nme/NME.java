/*
 * Stand-in for the NME engine's NME class: hands engine events to the Haxe game layer, here the
 * HaxeObject that the game layer's part registers with setGameLayer.
 */
package org.velritor.nme;

public class NME {

    private static HaxeObject sGameLayer;

    public static void setGameLayer(HaxeObject pGameLayer) {
        sGameLayer = pGameLayer;
    }

    static void toGameLayer(String pFunction, Object pArg) {
        if (sGameLayer != null) {
            sGameLayer.call1(pFunction, pArg);
        }
    }

    public static void onNetworkStateChanged(boolean pConnected) {
        toGameLayer("onNetworkStateChanged", pConnected);
    }
}

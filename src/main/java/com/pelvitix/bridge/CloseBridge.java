/*
 * Exposes a single script method, "close", that cancels the HttpRequestThread handed to the
 * constructor, and passes every other opcode up to ScriptObject.dispatch.
 */
package com.pelvitix.bridge;

import android.content.Context;

import com.pelvitix.HttpRequestThread;
import com.pelvitix.script.BridgeMethod;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

public final class CloseBridge extends ScriptObject {
    /**
     * One method table serves as the prototype of every instance. It maps the script name "close"
     * to opcode 301, taking no arguments, which dispatch matches below.
     */
    static final ScriptObject methods = new ScriptObject(PROTOTYPE)
            .defineMethod("close", new BridgeMethod(301, 0));
    Context context;
    HttpRequestThread request;


    public CloseBridge(final Context context, final HttpRequestThread request) {
        super(methods);
        this.context = context;
        this.request = request;
    }


    @Override
    public final void dispatch(final int opcode, final JsonArray data, final int offset, final int argc) {
        switch (opcode) {
            case 301:
                request.cancel();
                break;
            default:
                super.dispatch(opcode, data, offset, argc);
                break;
        }
    }
}

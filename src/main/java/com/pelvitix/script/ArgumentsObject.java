/*
 * A script object for arguments that reroutes integer keys. For such a key the slot in the
 * property path array is overwritten with the matching name from JsonArray.KEY_NAMES, and the read
 * or write is forwarded to the fallback object. Any other key is handled by the inherited
 * ScriptObject logic on this object, whose prototype is the shared arguments prototype.
 */
package com.pelvitix.script;

public final class ArgumentsObject extends ScriptObject {

    private EventTarget target;

    /** Prototype used by arguments. */
    private static final ScriptObject ARGUMENTS_PROTOTYPE = new ScriptObject(ScriptObject.PROTOTYPE);

	private ScriptObject fallback;

    public ArgumentsObject(EventTarget target, ScriptObject fallback) {
        super(ARGUMENTS_PROTOTYPE);
        this.target = target;
        this.fallback = fallback;
    }

	@Override
	public final void getProperty(JsonArray properties, int index, int fixups) {
	    // Get the property key.
	    Object key = resolveKey(properties.getAt(index));

	    // The caller's array is changed in place, so afterwards that slot holds the name rather
	    // than the original index.
	    if (key instanceof Integer) {
	        properties.set(index, JsonArray.KEY_NAMES[(Integer) key]);
	        fallback.getProperty(properties, index, fixups);
	    } else {
	        super.getProperty(properties, index, fixups);
	    }
	}

	@Override
	public final void setProperty(JsonArray properties, int index, int fixups) {
	    // Get the property key.
	    Object key = resolveKey(properties.getAt(index));

	    if (key instanceof Integer) {
	        properties.set(index, JsonArray.KEY_NAMES[(Integer) key]);
	        fallback.setProperty(properties, index, fixups);
	    } else {
	        super.setProperty(properties, index, fixups);
	    }
	}

	@Override
	public final String toString() {
        return "[object Arguments]";
    }

}

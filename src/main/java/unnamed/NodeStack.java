package unnamed;

import java.util.Stack;

/**
 * Builds the component tree of an XML page: each element becomes an object, and each closed
 * element is added to its parent. The root stays on the stack.
 */
final class NodeStack extends NoOpListener {
    public final Stack stack = new Stack();
    private final ObjectRegistry registry;

    public NodeStack(ObjectRegistry registry) {
        this.registry = registry;
    }

    public void onStartTag(String tag, IndexedStringMap attrs) throws ScriptParseException {
        // attrs must also implement AttributeReader, or the cast throws.
        Attribute x = ObjectTypes.create(tag, (AttributeReader) attrs);
        x.setRegistry(registry);
        stack.push(x);
    }

    public void onText(String text) throws ScriptParseException {
        ((Attribute) stack.peek()).setLabel(text);
    }

    public void onEndTag(String tag) throws ScriptParseException {
        // The root is never popped. An end tag that arrives with only the root on the stack does
        // nothing.
        if (stack.size() > 1) {
            // The parent must be a Container and the child a UiComponent, or a ClassCastException
            // is thrown.
            Object child = stack.pop();
            ((Container) stack.peek()).addChild((UiComponent) child);
        }
    }
}

/*
 * Exposes user-interface operations to the script interpreter. registerCommands binds each script
 * name to a numeric offset, and apply switches on that offset to evaluate arguments and act on the
 * panes and components of the screen. Argument expressions arrive as a Pair list: most cases
 * evaluate them in env, while pane names are looked up in argEnv's registry through resolvePane
 * and resolveComponent. Changes to the component tree are followed by invalidate so the screen
 * redraws, and the navigation cases hand control to the Main application object.
 */
package unnamed;

import com.solvarex.mobin.Main;

import java.util.Enumeration;

/**
 * Script functions related to the user interface.
 */
public final class CommandHandler extends BuiltinBase {
    /**
     * Attribute names whose string values the attribute setter swaps for the registry object of
     * that name; registerCommands fills it with style, font and scrollbar.
     */
    private static final ObjectSet paneAttributes = new ObjectSet();

    /**
     * Each offset here must match a case in apply. Offsets 1 and 18 are reached only through the
     * setter forms registered below, and open-widget is bound as a macro at offset 32.
     */
    public final void registerCommands(SystemContext t) {
        defineFunction(t, "find-pane", 0);
        defineFunction(t, "attribute", 2);
        defineFunction(t, "request-focus", 3);
        defineFunction(t, "focused-component", 4);
        defineFunction(t, "show", 5);
        defineFunction(t, "hide", 6);
        defineFunction(t, "withdraw", 7);
        defineFunction(t, "root", 8);
        defineFunction(t, "parent", 9);
        defineFunction(t, "index", 10);
        defineFunction(t, "select", 11);
        defineFunction(t, "unselect", 12);
        defineFunction(t, "selected-index", 13);
        defineFunction(t, "selected-child", 14);
        defineFunction(t, "add-child", 15);
        defineFunction(t, "remove-child", 16);
        defineFunction(t, "remove-children", 17);
        defineFunction(t, "child", 19);
        defineFunction(t, "children", 20);
        defineFunction(t, "set-animation", 21);
        defineFunction(t, "add-animation", 22);
        defineFunction(t, "show-frame", 23);
        defineFunction(t, "relayout", 24);
        defineFunction(t, "repaint", 25);
        defineFunction(t, "open", 26);
        defineFunction(t, "back", 27);
        defineFunction(t, "back*", 28);
        defineFunction(t, "fire", 29);
        defineFunction(t, "key-press", 30);
        defineFunction(t, "set-landscape", 31);

        // Setter forms reuse the getter names attribute and child but have their own offsets, 1
        // and 18, which apply handles as the set cases.
        defineSetter(t, "child", 18);
        defineSetter(t, "attribute", 1);

        registerName("style");
        registerName("font");
        registerName("scrollbar");

        defineMacro(t, "open-widget", 32);
    }

    /**
     * functionRef.offset picks the case. pair holds the argument expressions, env evaluates them
     * in most cases, and argEnv supplies the registry used to turn pane names into objects.
     */
    public final Datum apply(FunctionRef functionRef, Pair pair, Environment env, Environment argEnv) {
        switch (functionRef.offset) {
            case 0: // find-pane
                return resolveAttribute(pair, env, argEnv);
            case 1: { // set attribute
                // evaluateHead yields the setter's place list (pane key), whose parts are
                // evaluated in argEnv; the cdr of pair holds the expression for the new value.
                Pair p = asList(evaluateHead(pair));
                Pair paneExpr = pair.getCdr();
                Attribute node = resolvePane(p.getCar().evaluate(argEnv), argEnv);
                Datum keyExpr = p.getCdr().getCar().evaluate(argEnv);
                Datum value = evaluateArg(paneExpr, argEnv);
                // A NIL key targets the pane's label, so the getter and setter of attribute both
                // read and write the label instead of a named attribute.
                String key = keyExpr == NIL ? "label" : asSymbol(keyExpr).getName();
                // Attributes with names prefixed with an underscore do not cause a
                // screen refresh.
                if (key.startsWith("_")) {
                    // Stores the Datum itself rather than its unwrapped getValue(), unlike the
                    // other branches.
                    node.setAttribute(key, value);
                } else {
                    if (keyExpr == NIL) {
                        // The unwrapped value is cast to String, so a non-string label fails with
                        // ClassCastException.
                        node.setLabel((String) value.getValue());
                    } else {
                        // Only string values of names in paneAttributes go through the registry:
                        // setting style to the string "bold" stores the registry object named
                        // bold, while setting style to a number stores the number itself.
                        if (!(value instanceof LispString) || !paneAttributes.contains(key)) {
                            node.setAttribute(key, value.getValue());
                        } else {
                            node.setAttribute(key, argEnv.getRegistry().getObject(((LispString) value).value));
                        }
                    }
                    // Invalidate the component, or the root when the pane is not a component.
                    if (node instanceof UiComponent) {
                        ((UiComponent) node).invalidate();
                    } else {
                        getScreen().root.invalidate();
                    }
                }
                // Whichever branch stored it, the evaluated new value is the setter's result.
                return value;
            }
            case 2: { // attribute
                Datum paneExpr = evaluateArg(pair, env);
                // Both arguments are evaluated in env, but the pane name is still looked up in
                // argEnv's registry.
                Attribute node = resolvePane(paneExpr, argEnv);
                Datum keyExpr = evaluateArg(pair.getCdr(), env);
                if (keyExpr == NIL) {
                    return Environment.wrap(node.getLabel());
                } else {
                    String key = asSymbol(keyExpr).getName();
                    return Environment.wrap(node.getAttribute(key));
                }
            }
            case 3: // request-focus
                // T when focus() reports success, NIL otherwise.
                return resolveComponent(evaluateArg(pair, env), argEnv).focus() ? T : NIL;
            case 4: // focused-component
                return Environment.wrap(resolveComponent(evaluateArg(pair, env), argEnv).getFocusedChild());
            case 5: // show
            case 6: { // hide
                // show and hide share one body; the offset sets the visibility flag and the
                // result, T for show and NIL for hide.
                boolean visible = functionRef.offset == 5;
                UiComponent visibleComponent = resolveComponent(evaluateArg(pair, env), argEnv);
                visibleComponent.setVisible(visible);
                visibleComponent.invalidate();
                return visible ? T : NIL;
            }
            case 7: { // withdraw
                UiComponent withdrawnComponent = resolveComponent(evaluateArg(pair, env), argEnv);
                // Withdrawal goes through setWithdrawn and leaves the visibility flag untouched;
                // the result is always NIL.
                withdrawnComponent.setWithdrawn(true);
                withdrawnComponent.invalidate();
                return NIL;
            }
            case 8: { // root
                Datum rootExpr = evaluateArg(pair, env);
                // A NIL argument returns the screen's current root; otherwise the root of the
                // given component's own tree.
                UiComponent root = rootExpr == NIL ? getScreen().root : resolveComponent(rootExpr, argEnv).getRoot();
                return new JavaObject(root);
            }
            case 9: { // parent
                Datum parentChildExpr = evaluateArg(pair, env);
                UiComponent parentChild = resolveComponent(parentChildExpr, argEnv);
                return new JavaObject(parentChild.getParent());
            }
            case 10: { // index
                Datum indexChildExpr = evaluateArg(pair, env);
                UiComponent indexChild = resolveComponent(indexChildExpr, argEnv);
                Container parent = indexChild.getParent();
                // A component without a parent yields -1 instead of failing.
                return new IntValue(parent != null ? parent.indexOfChild(indexChild) : -1);
            }
            case 11: { // select
                // The cast to Container throws ClassCastException when the resolved component
                // cannot hold children; the other container cases below cast the same way.
                Container container = (Container) resolveComponent(evaluateArg(pair, env), argEnv);
                Datum indexExpr = evaluateArg(pair.getCdr(), env);
                return (container.selectChild(asNumber(indexExpr).value) ? T : NIL);
            }
            case 12: { // unselect
                Container container = (Container) resolveComponent(evaluateArg(pair, env), argEnv);
                // Index -1 is the same value selected-child treats as no selection.
                container.selectChild(-1);
                return NIL;
            }
            case 13: { // selected-index
                Container selectIndexContainer = (Container) resolveComponent(evaluateArg(pair, env), argEnv);
                return new IntValue(selectIndexContainer.selectedChildIndex);
            }
            case 14: { // selected-child
                Container c = (Container) resolveComponent(evaluateArg(pair, env), argEnv);
                // A selectedChildIndex of -1 skips getChild and wraps null.
                UiComponent component = c.selectedChildIndex == -1 ? null : c.getChild(c.selectedChildIndex);
                return Environment.wrap(component);
            }
            case 15: { // add-child
                Container c = (Container) resolveComponent(evaluateArg(pair, env), argEnv);
                // Component to add.
                Datum childValue = evaluateArg(pair.getCdr(), env);
                // Optional insertion index.
                Pair indexArg = pair.getCdr().getCdr();
                // The child is resolved before the index is evaluated, so a bad child argument
                // fails before the index expression runs.
                UiComponent child = resolveComponent(childValue, argEnv);
                // Is index position specified?
                Datum indexExpr = evaluateArg(indexArg, env);
                // With no index the child is appended; for example (add-child box item 2) calls
                // insertChild(2, item).
                if (indexExpr == NIL) {
                    c.addChild(child);
                } else {
                    c.insertChild(asNumber(indexExpr).value, child);
                }
                c.invalidate();
                // Returns the child argument as evaluated, not the resolved component, so a pane
                // name passed in comes back as that name.
                return childValue;
            }
            case 16: { // remove-child
                Container c = (Container) resolveComponent(evaluateArg(pair, env), argEnv);
                // Component to remove.
                Datum childValue = evaluateArg(pair.getCdr(), env);
                Pair disposeArg = pair.getCdr().getCdr();
                // Disposal is the default: an omitted third argument disposes, and only an
                // explicit NIL keeps the child and returns it wrapped.
                boolean dispose = disposeArg == NIL || evaluateArg(disposeArg, env) != NIL;
                UiComponent child;
                // An integer removes by position through removeChild; any other value is resolved
                // as a component and taken out of the children vector directly.
                if (childValue instanceof IntValue) {
                    child = c.removeChild(asNumber(childValue).value);
                } else {
                    child = resolveComponent(childValue, argEnv);
                    if (!c.children.removeElement(child)) {
                        // A component that is not a child yields NIL, and nothing is invalidated
                        // or disposed.
                        return NIL;
                    }
                    // Removing from the vector directly bypasses removeChild, so the parent link
                    // is cleared here by hand.
                    child.setParent(null);
                }
                c.invalidate();
                // Disposing returns NIL; otherwise the detached component is returned so the
                // script can attach it elsewhere.
                if (dispose) {
                    child.dispose();
                    return NIL;
                } else {
                    return new JavaObject(child);
                }
            }
            case 17: { // remove-children
                Container c = (Container) resolveComponent(evaluateArg(pair, env), argEnv);
                Pair disposeArg = pair.getCdr();
                // Same default as remove-child: an omitted flag disposes, and only NIL keeps the
                // children.
                boolean dispose = disposeArg == NIL || evaluateArg(disposeArg, env) != NIL;
                Pair p = NIL;
                // Disposed children produce no result list. Kept children are collected before the
                // vector is cleared, because chainChildren reads the live enumeration.
                if (dispose) {
                    for (Enumeration e = c.children.elements(); e.hasMoreElements();) {
                        ((UiComponent) e.nextElement()).dispose();
                    }
                } else {
                    p = chainChildren(c.children.elements());
                }
                // Every child's parent link is cleared, whether or not it was disposed, before the
                // vector is emptied.
                for (int i = 0, n = c.children.size(); i < n; ++i) {
                    ((UiComponent) c.children.elementAt(i)).setParent(null);
                }
                c.children.removeAllElements();
                c.invalidate();
                return p;
            }
            case 20: // children
                // Builds a new list on each call, in current child order; an empty container
                // yields NIL.
                return chainChildren(((Container) resolveComponent(evaluateArg(pair, env), argEnv)).children.elements());
            case 18: { // set child
                // The place list is (parent [index [dispose]]), evaluated in argEnv; the cdr of
                // pair holds the replacement's expression.
                Pair p = asList(evaluateHead(pair));
                Pair childExpr = pair.getCdr();
                Container parent = (Container) resolveComponent(evaluateArg(p, argEnv), argEnv);
                // Optional index.
                Pair indexExpr = p.getCdr();
                Datum index = evaluateArg(indexExpr, argEnv);
                indexExpr = indexExpr.getCdr();
                // The old child is disposed unless a dispose argument is present and evaluates to
                // NIL.
                boolean dispose = indexExpr == NIL || evaluateArg(indexExpr, argEnv) != NIL;
                // Component to set.
                Datum childValue = evaluateArg(childExpr, argEnv);
                UiComponent child = resolveComponent(childValue, argEnv);
                // A NIL index replaces position 0, so without an index the first child is swapped
                // out.
                Attribute old = parent.replaceChild(index == NIL ? 0 : asNumber(index).value, child);
                parent.invalidate();
                if (dispose) {
                    old.dispose();
                }
                return childValue;
            }
            case 19: { // child
                Container container = (Container) resolveComponent(evaluateArg(pair, env), argEnv);
                Datum indexExpr = evaluateArg(pair.getCdr(), env);
                // A NIL index reads child 0.
                return new JavaObject(container.getChild(indexExpr == NIL ? 0 : asNumber(indexExpr).value));
            }
            case 21: { // set-animation
                UiComponent component = resolveComponent(evaluateArg(pair, env), argEnv);
                Datum frame = evaluateArg(pair.getCdr(), env);
                // Unlike add-animation, this calls unwrapContainers before adding anything; with a
                // NIL frame it stops after that call.
                component.unwrapContainers();
                if (frame != NIL) {
                    Transition anim = (Transition) resolveComponent(frame, argEnv);
                    component.addTo(anim);
                    // The transition is invalidated here, whereas add-animation invalidates the
                    // component.
                    anim.invalidate();
                }
                return frame;
            }
            case 22: { // add-animation
                Pair paneExpr = pair;
                Pair transitionExpr = pair.getCdr();
                UiComponent component = resolveComponent(evaluateArg(paneExpr, env), argEnv);
                Datum transition = evaluateArg(transitionExpr, env);
                Attribute animation = resolveComponent(transition, argEnv);
                component.addTo((Transition) animation);
                component.invalidate();
                return transition;
            }
            case 23: { // show-frame
                ScreenSaverCanvas screen = getScreen();
                // Installs the component as the screen's root; the result is NIL.
                screen.setRoot(resolveComponent(evaluateArg(pair, env), argEnv));
                return NIL;
            }
            case 24: { // relayout
                ScreenSaverCanvas screen = getScreen();
                // Lays out the root to the full screen size, turned in landscape as the canvas does.
                screen.root.layout(screen.getScreenWidth(), screen.getScreenHeight());
                return NIL;
            }
            case 25: { // repaint
                ScreenSaverCanvas screen = getScreen();
                screen.repaint();
                return NIL;
            }
            case 26: // open
                return openLink(pair, env);
            case 27: // back
                return exit(pair, env);
            case 28: // back*
                return exitWithCode(pair, env);
            case 29: { // fire
                // Evaluates every argument for its side effects and discards the results, then
                // dispatches the same key code and command pair that key-press sends for FIRE.
                Pair cmds = pair;
                while (cmds != NIL) {
                    evaluateArg(cmds, env);
                    cmds = cmds.getCdr();
                }
                getScreen().dispatchKey(-5, 8, false);
                return NIL;
            }
            case 30: // key-press
                return sendKey(pair, env);
            case 31: { // set-landscape
                // Any non-NIL argument sets rotation 6 and NIL sets 0; the cast requires the
                // screen to be a RenderCanvas.
                int rotation = (evaluateArg(pair, env) == NIL ? 0 : 6);
                ((RenderCanvas) getScreen()).setRotation(rotation);
                return NIL;
            }
            case 32: // open-widget
                return openWidget(pair, env);
            default:
                // Reached for any offset that has no case above.
                throw undefinedFunction(functionRef);
        }
    }

    private static void registerName(String name) {
        paneAttributes.addKey(name);
    }

    /**
     * Looks up the pane named by the evaluated argument; returns NIL when the
     * lookup rejects the name.
     */
    private static Datum resolveAttribute(Pair pair, Environment env, Environment argEnv) {
        try {
            // Only IllegalArgumentException is mapped to NIL; other exception types propagate to
            // the caller.
            String key = asString(evaluateArg(pair, env)).value;
            Attribute attrValue = argEnv.getRegistry().getObject(key);
            return Environment.wrap(attrValue);
        } catch (IllegalArgumentException e) {
            return NIL;
        }
    }

    private static Datum openLink(Pair pair, Environment env) {
        try {
            String url = asString(evaluateArg(pair, env)).value;
            Pair p = pair.getCdr();
            // replace is true for any non-NIL second argument and is passed on to navigateTo.
            boolean replace = evaluateArg(p, env) != NIL;
            // URLs whose path does not end in .xml or .clme are handed to the platform.
            boolean isExternal = false;
            // The extension is lower-cased, so a path ending in page.XML is opened inside the app,
            // while one ending in .png, or with no dot at all, goes to the platform.
            if (ResourceLoader.isUrl(url)) {
                String path = new ParsedUrl(url).path;
                int dot = path.lastIndexOf('.');
                String type = dot != -1 ? path.substring(dot + 1).toLowerCase() : "";
                isExternal = !type.equals("xml") && !type.equals("clme");
            } else {
                // Handle tel URLs by delegating to the platform.
                isExternal = url.startsWith("tel:");
            }
            if (!isExternal) {
                ((Main) App.getApp()).navigateTo(url, replace);
            } else {
                // The app exits only when platformRequest returns true.
                if (App.platformRequest(url)) {
                    App.exit();
                }
            }
            return NIL;
        } catch (Exception e) {
            // Any exception, including those raised by navigation, is rethrown as a script error
            // through ErrorValue.wrap.
            throw ErrorValue.wrap(e);
        }
    }

    private static Datum exit(Pair pair, Environment env) {
        // All arguments are evaluated for their side effects, then the app goes back exactly one
        // step.
        Pair p = pair;
        while (p != NIL) {
            evaluateArg(p, env);
            p = p.getCdr();
        }
        try {
            ((Main) App.getApp()).goBack(1);
            return NIL;
        } catch (Exception e) {
            throw ErrorValue.wrap(e);
        }
    }

    private static Datum exitWithCode(Pair pair, Environment env) {
        try {
            Datum param = evaluateArg(pair, env);
            ((Main) App.getApp()).goBack(param == T ? Integer.MAX_VALUE : asNumber(param).value);
            return NIL;
        } catch (Exception e) {
            throw ErrorValue.wrap(e);
        }
    }

    private static Datum sendKey(Pair pair, Environment env) {
        String key = asString(evaluateArg(pair, env)).value;
        // Named keys, matched case-sensitively, set both a negative key code and a command. A
        // single character sends its char code with command 0, so "5" sends 53, while "53" is
        // parsed as a decimal number and also sends 53. Any other text raises
        // IllegalArgumentException.
        int keyCode, keyCmd = 0;
        if ("UP".equals(key)) {
            keyCode = -1;
            keyCmd = 1;
        } else if ("DOWN".equals(key)) {
            keyCode = -2;
            keyCmd = 6;
        } else if ("LEFT".equals(key)) {
            keyCode = -3;
            keyCmd = 2;
        } else if ("RIGHT".equals(key)) {
            keyCode = -4;
            keyCmd = 5;
        } else if ("FIRE".equals(key)) {
            keyCode = -5;
            keyCmd = 8;
        } else if ("SOFT1".equals(key)) {
            keyCode = -6;
            keyCmd = 20;
        } else if ("SOFT2".equals(key)) {
            keyCode = -7;
            keyCmd = 21;
        } else if ("CLEAR".equals(key)) {
            keyCode = -8;
            keyCmd = 22;
        } else if ("SEND".equals(key)) {
            keyCode = -10;
            keyCmd = 23;
        } else if ("BACK".equals(key)) {
            keyCode = -11;
            keyCmd = 24;
        } else if (key.length() == 1) {
            keyCode = key.charAt(0);
        } else {
            try {
                keyCode = Integer.parseInt(key);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid key: " + key);
            }
        }
        ScreenSaverCanvas screen = ((Main) App.getApp()).getRoot();
        screen.dispatchKey(keyCode, keyCmd, false);
        return NIL;
    }

    private static Datum openWidget(Pair pair, Environment env) {
        try {
            String id = asString(evaluateArg(pair, env)).value;
            pair = pair.getCdr();
            Datum args = evaluateArg(pair, env);
            pair = pair.getCdr();
            // The arguments are an id, a value that must unwrap to WidgetSuite, and a replace
            // flag; a wrong second value fails the cast and is rethrown as a script error.
            boolean replace = evaluateArg(pair, env) != NIL;
            ((Main) App.getApp()).navigate(id, (WidgetSuite) args.getValue(), replace);
            return NIL;
        } catch (Exception e) {
            throw ErrorValue.wrap(e);
        }
    }

    private static ScreenSaverCanvas getScreen() {
        // Casts the running app to Main; any other application class fails with
        // ClassCastException.
        return ((Main) App.getApp()).getRoot();
    }

    private static Attribute resolvePane(Datum expr, Environment env) {
        // Accepts either a string, looked up by name in env's registry, or an Attribute that is
        // already unwrapped; anything else throws ClassCastException.
        Object pane = expr.getValue();
        if (pane instanceof String) {
            return env.getRegistry().getObject((String) pane);
        } else if (pane instanceof Attribute) {
            return (Attribute) pane;
        } else {
            throw new ClassCastException(pane + " is not of type (or string pane).");
        }
    }

    private static UiComponent resolveComponent(Datum expr, Environment env) {
        // Narrows resolvePane's result, so a registry name bound to a pane that is not a component
        // fails here.
        Attribute pane = resolvePane(expr, env);
        if (pane instanceof UiComponent) {
            return (UiComponent) pane;
        } else {
            throw new ClassCastException(pane + " is not of type UIComponent.");
        }
    }

    private static Pair chainChildren(Enumeration children) {
        // Builds the list in enumeration order by holding on to the last cons: each setCdr result
        // becomes the tail that the next element is attached to. No elements yields NIL.
        Pair list = NIL;
        if (children.hasMoreElements()) {
            Pair cons = list = new Cons(new JavaObject((UiComponent) children.nextElement()));
            while (children.hasMoreElements()) {
                cons = cons.setCdr(new Cons(new JavaObject((UiComponent) children.nextElement())));
            }
        }
        return list;
    }
}

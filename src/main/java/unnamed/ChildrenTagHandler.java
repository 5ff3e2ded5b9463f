/*
 * Builds UI objects for tag-style builtins and attaches child components to them. apply dispatches
 * on the function offset. Offset 0 takes the type name from its first argument and pulls a
 * children attribute out of the attribute list. The other handled offsets use the function's own
 * name as the type, read attributes from the head argument and treat the remaining arguments as
 * children or a label. Both paths create the object through ObjectTypes.create, give it the
 * dynamic environment's registry and return it wrapped in a JavaObject.
 */
package unnamed;

public final class ChildrenTagHandler extends BuiltinBase
{
    /**
     * Exclusive upper bound on offsets sent to buildWithChildren; with the initial value 1, every
     * offset of 1 or more throws undefinedFunction.
     */
    public int limit = 1;

    public final Datum apply(FunctionRef type, Pair encoded, Environment lexEnv, Environment dynEnv)
    {
        switch (type.offset)
        {
        default:
            if (type.offset < limit)
                return buildWithChildren(type, encoded, dynEnv);
            else
                throw undefinedFunction(type);
        case 0:
            return buildComponent(encoded, lexEnv, dynEnv);
        }
    }

    private static Datum buildComponent(Pair encoded, Environment lexEnv, Environment dynEnv)
    {
        // The first argument is evaluated in the lexical environment and must be a symbol; its
        // name selects the type that is created.
        String label = asSymbol(evaluateArg(encoded, lexEnv)).getName();
        Pair cell = encoded.getCdr();
        ListAttributeReader reader = new ListAttributeReader(cell, lexEnv, dynEnv.getRegistry());
        final String childrenName = "children";
        Datum childrenSlot = null;
        {
            // takes the "children" attribute out of the attribute list
            Pair children = reader.attributes;
            Pair newList = Datum.NIL;
            // Rebuilds the attribute list pair by pair, copying each key and value except children
            // into a new list headed at reader.attributes; the children value is evaluated in
            // reader.evalContext when that is set.
            while (children != Datum.NIL)
            {
                Datum key = children.getCar();
                children = children.getCdr();
                Datum value = children.getCar();
                children = children.getCdr();
                // Every key is cast to LispSymbol, so any other key type throws
                // ClassCastException here.
                if (((LispSymbol)key).getName().equals(childrenName))
                    childrenSlot = reader.evalContext != null ? value.evaluate(reader.evalContext) : value;
                else
                {
                    if (newList == Datum.NIL)
                        newList = reader.attributes = new Cons(key);
                    else
                        newList = newList.setCdr(new Cons(key));
                    newList = newList.setCdr(new Cons(value));
                }
            }
            // When children was the only attribute, nothing was copied, so the list is emptied
            // here; for example, (children x) leaves reader.attributes as NIL.
            if (childrenSlot != null && newList == Datum.NIL)
                reader.attributes = newList;
        }
        Pair list = asList(childrenSlot == null ? Datum.NIL : childrenSlot);

        Attribute instance;
        // Any failure while creating the object or setting its registry is rethrown through
        // ErrorValue.wrap.
        try
        {
            instance = ObjectTypes.create(label, reader);
            instance.setRegistry(dynEnv.getRegistry());
        }
        catch (Exception e)
        {
            throw ErrorValue.wrap(e);
        }
        if (list != null && !(list == BuiltinBase.NIL))
        {
            // Only an object that is given children must be a Container.
            Container container = asContainer(instance);
            for (; list != BuiltinBase.NIL;
                 list = list.getCdr())
            {
                Object item;
                if (!((item = list.getCar().getValue()) instanceof UiComponent))
                    throw new ClassCastException(item + " is not of type UIComponent.");
                container.addChild((UiComponent)item);
            }
        }
        return new JavaObject(instance);
    }

    private static Datum buildWithChildren(FunctionRef type, Pair encoded, Environment dynEnv)
    {
        ListAttributeReader reader;
        Attribute instance;
        Pair cell;
        try
        {
            ObjectRegistry registry = dynEnv.getRegistry();
            Datum head = evaluateHead(encoded);
            Pair attributeList = asList(head);
            // for listing the attributes
            reader = new ListAttributeReader(attributeList, dynEnv, registry);

            cell = encoded.getCdr();
            instance = ObjectTypes.create(
                type.name.getName(),
                reader);
            instance.setRegistry(registry);
        }
        catch (Exception e)
        {
            throw ErrorValue.wrap(e);
        }

        Object item;
        // Each remaining argument is evaluated in the dynamic environment. A UiComponent is added
        // as a child, a String sets the label (so the last string wins), and any other value is
        // ignored.
        for (; cell != BuiltinBase.NIL; cell = cell.getCdr())
        {
            Datum arg = evaluateArg(cell, dynEnv);
            if (!((item = arg.getValue()) instanceof UiComponent))
            {
                if (item instanceof String)
                    instance.setLabel((String)item);
            }
            else
            {
                // The container check runs per child, so a non-container type fails only when a
                // component argument is given.
                asContainer(instance).addChild((UiComponent)item);
            }
        }
        return new JavaObject(instance);
    }

    private static Container asContainer(Object x)
    {
        if (x instanceof Container)
            return (Container)x;
        else
            throw new ClassCastException(x + " is not of type UIContainer, it can't have child.");
    }
}

package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table of the object types.
 */
public final class ObjectTypes {
	
	/**
	 * Table containing all object types (type name / type).
	 */
	private static final Hashtable typeTable = new Hashtable();
	
	static {
		// The type table is keyed by each prototype's type name, so a later registration with the
		// same name replaces an earlier one.
		register(Style.INSTANCE);
		register(FontAttribute.DEFAULT);
		register(ScrollbarElement.NONE);

		// Screen types
		register(new FrameScreen());
		
		// Layout types
		register(new BoxLayout(true));
		// These paired instances differ only in a constructor flag; they must report different
		// type names or one would overwrite the other.
		register(new BoxLayout(false));
		register(new CardLayout(false));
		register(new CardLayout(true));
		register(new TableContainer());
		
		// Gadget types
		register(new ScrollPane());
		// These entries are prototypes only; create() builds real objects through createFrom.
		register(new CarouselGadget(1));
		register(new BarrelView());
		register(new WheelWidget());
		register(new TransitionAnimation(true));
		register(new TransitionAnimation(false));
		register(new CustomTransition());
		register(new TableRowElement());
		register(new ImageComponent());
		register(new TextNode(null));
		register(new TickerItem(null));
		register(new PlayerGadget("video", null));
		register(new PlayerGadget("audio", null));
		
		// Item
		register(new TextInput(null, -1, 0));
		// Constructor arguments here are placeholders for the prototype, not values objects are
		// created with.
		register(new Space(0, 0));
		
		// Layout manager
		register(new FillLayout(true));
		register(new FillLayout(false));
		
		// Transition types
		register(new BounceSlideTransition(false));
		register(new BounceSlideTransition(true));
		register(new FadeTransition());
		register(new BumpZoomTransition(false));
		register(new BumpZoomTransition(true));
		register(new FlipTransition());
		register(new ScriptAttribute(null));
	}
	
	/**
	 * Prevent instantiation.
	 */
	private ObjectTypes() {
		// Nothing
	}
	
	/**
	 * Register a attributeType into the attributeType table.
	 * @param attributeType attributeType
	 */
	private static void register(final Attribute attributeType) {
		// A null type name would make Hashtable.put throw during class initialisation.
		typeTable.put(attributeType.getTypeName(), attributeType);
	}
	
	/**
	 * Return a list of registered types.
	 * @return a list of registered types.
	 */
	public static Enumeration getTypeNames() {
		return typeTable.keys();
	}
	
	/**
	 * Validate attributeNames.
	 * @param attributeType type declaring the attributeNames
	 * @param attributes applied attributeNames
	 */
	private static void validateAttributes(final Attribute attributeType, final AttributeSource attributes) {
		// Generate the list of valid attributes
		final ObjectList validAttributeNames = new ObjectList();
		// The attribute names accepted are those the type itself declares; any other name is
		// rejected.
		attributeType.writeAttributes(validAttributeNames);
		
		// Check the list of attributes
		for (Enumeration e = attributes.keys();
			e.hasMoreElements();) {
			final String attributeName = (String)e.nextElement();
			// Attribute name matching is case-sensitive.
			if (!validAttributeNames.items.contains(attributeName)) {
				throw new IllegalArgumentException("Invalid attribute '" + attributeName + "'");
			}
		} 
	}
	
	/**
	 * Create an object with a specific attributeType.
	 * @param typeName name of the attributeType
	 * @param attributes the attributes
	 * @return the resulting object
	 * @exception IllegalArgumentException produced if the attributeType cannot be found. 
	 */
	public static Attribute create(final String typeName, final AttributeSource attributes) {
		final Attribute attributeType =
			(Attribute)typeTable.get(typeName);
		if (attributeType == null) {
			// Unknown type names fail straight away rather than returning null.
			throw new IllegalArgumentException("Unknown object type '" + typeName + "'");
		}
		
		// Create the object
		final Attribute obj = attributeType.createFrom(attributes);

		// Validate the attributeNames
		validateAttributes(obj, attributes);
		return obj;
	}

}

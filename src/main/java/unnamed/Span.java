/*
 * Mutable holder for a start, an end and a count, all package-visible.
 */
package unnamed;

final class Span {
	
	int start;
	
	int end;

	int count;

	public Span() {
		
	}

}

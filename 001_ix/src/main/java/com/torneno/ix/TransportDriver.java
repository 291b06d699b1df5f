package com.torneno.ix;

import com.torneno.ix.diagnostics.Diagnostics;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Abstract driver that runs a set of transports sharing a common stack and
 * diagnostics.
 * @param <T> The type of transport managed by the driver.
 */
public abstract class TransportDriver<T extends Transport<?, ?, ?>> implements Iterable<T> {

	private final Stack stack = new Stack();
	private final Diagnostics diagnostics = new Diagnostics();

	public Stack getStack() {
		return stack;
	}

	public Diagnostics getDiagnostics() {
		return diagnostics;
	}

	/**
	 * Performs transport().
	 * <P>Postcondition:
	 * <li> Caller may get a map of old ID to new ID
	 * <li> Caller may query diagnostics for transport status of each element
	 */
	protected final void transportAll() {
		boolean remaining = true;
		while (remaining) {
			// Repeat as long as any transport still has remaining objects.
			for (T transport : this) {
				transport.transportAll();
			}
			remaining = false;
			for (T transport : this) {
				if (!transport.getRemaining().isEmpty()) {
					remaining = true;
					break;
				}
			}
		}
	}

	/**
	 * Performs post-transport updates for all transported objects
	 *
	 * <P>Postcondition:
	 * <li> {@link Transport} has the resulting transported map
	 * <li> Items are in the correct state after transport
	 * <li> Caller may query diagnostics for post-transport status of each element
	 */
	protected final void portTransportUpdate() {
		for (T transport : this) {
			transport.postTransportUpdate();
		}
	}

	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		for (T transport : this) {
			if (!transport.isEmpty()) {
				tsb.append(transport);
			}
		}
		return tsb.toString();
	}
}

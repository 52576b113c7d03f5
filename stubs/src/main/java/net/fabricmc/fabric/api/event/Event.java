// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event (not served): only the members this mod uses.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

/**
 * A list of listeners of type {@code T}. {@link #invoker()} returns a {@code T} that calls every
 * listener registered so far, phase by phase (phases ordered by {@link #addPhaseOrdering}; the rest
 * in the order they were first used, {@link #DEFAULT_PHASE} first), listeners of a phase in
 * registration order.
 */
public final class Event<T> {
	public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

	private final Class<? super T> type;
	private final Function<T[], T> invokerFactory;
	private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
	private final Map<Identifier, Set<Identifier>> after = new LinkedHashMap<>();
	private volatile T invoker;

	Event(Class<? super T> type, Function<T[], T> invokerFactory) {
		this.type = type;
		this.invokerFactory = invokerFactory;
		phases.put(DEFAULT_PHASE, new ArrayList<>());
		rebuild();
	}

	/** The object that calls all listeners; fetch it each time (it is replaced when listeners change). */
	public T invoker() {
		return invoker;
	}

	public void register(T listener) {
		register(DEFAULT_PHASE, listener);
	}

	public synchronized void register(Identifier phase, T listener) {
		if (phase == null || listener == null) throw new NullPointerException("phase and listener must not be null");
		phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
		rebuild();
	}

	/** Listeners of {@code firstPhase} run before those of {@code secondPhase}. */
	public synchronized void addPhaseOrdering(Identifier firstPhase, Identifier secondPhase) {
		if (firstPhase.equals(secondPhase)) throw new IllegalArgumentException("A phase cannot be ordered after itself");
		phases.computeIfAbsent(firstPhase, p -> new ArrayList<>());
		phases.computeIfAbsent(secondPhase, p -> new ArrayList<>());
		after.computeIfAbsent(secondPhase, p -> new LinkedHashSet<>()).add(firstPhase);
		rebuild();
	}

	@SuppressWarnings("unchecked")
	private void rebuild() {
		List<T> ordered = new ArrayList<>();
		for (Identifier phase : sortedPhases()) {
			ordered.addAll(phases.get(phase));
		}
		T[] array = (T[]) Array.newInstance(type, ordered.size());
		invoker = invokerFactory.apply(ordered.toArray(array));
	}

	/** Phases in first-use order, moved so that every ordering constraint holds (cycles keep first-use order). */
	private List<Identifier> sortedPhases() {
		List<Identifier> result = new ArrayList<>();
		Set<Identifier> visiting = new LinkedHashSet<>();
		for (Identifier phase : phases.keySet()) {
			visit(phase, result, visiting);
		}
		return result;
	}

	private void visit(Identifier phase, List<Identifier> result, Set<Identifier> visiting) {
		if (result.contains(phase) || !visiting.add(phase)) return;
		for (Identifier before : after.getOrDefault(phase, Set.of())) {
			visit(before, result, visiting);
		}
		visiting.remove(phase);
		if (!result.contains(phase)) result.add(phase);
	}
}

/*
 * A finite state machine over any state and event types. Transitions are registered for each
 * source state and event, and fire looks up the pair for the current state, then runs the old
 * state's exit handler and the new state's enter handler. Events fired from inside a handler are
 * queued and run in order after the current one, within the same outer fire call. reset goes back
 * to the initial state through the same exit and enter handlers.
 */
package en.antinimus.slib.api.ux;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.function.Consumer;

public final class StateMachine<S, E> {
   private final S initial;
   private S current;
   /** from state -> (event -> transition) */
   private final Map<S, Map<E, StateMachine.Transition<S>>> transitions = new LinkedHashMap<>();
   /** Side-effect callbacks keyed by state. */
   private final Map<S, Consumer<S>> onEnter = new LinkedHashMap<>();
   private final Map<S, Consumer<S>> onExit = new LinkedHashMap<>();
   /** Re-entrancy guard: true while we are inside fire(); pending events queue here. */
   private boolean transitioning;
   private final Queue<E> pending = new ArrayDeque<>();

   public StateMachine(S initial) {
      // initial must be non-null because reset compares against it and returns to it.
      this.initial = Objects.requireNonNull(initial, "initial");
      this.current = initial;
   }

   public S current() {
      return this.current;
   }

   public boolean isIn(S state) {
      return Objects.equals(this.current, state);
   }

   public StateMachine<S, E> onEnter(S state, Consumer<S> handler) {
      // Each state holds one handler; a second call replaces the first.
      this.onEnter.put(state, handler);
      return this;
   }

   public StateMachine<S, E> onExit(S state, Consumer<S> handler) {
      this.onExit.put(state, handler);
      return this;
   }

   public StateMachine<S, E> transition(S from, E event, S to) {
      Objects.requireNonNull(from, "from");
      Objects.requireNonNull(event, "event");
      Objects.requireNonNull(to, "to");
      // Registering the same from and event again overwrites the earlier target.
      this.transitions.computeIfAbsent(from, k -> new LinkedHashMap<>())
         .put(event, new StateMachine.Transition<>(to, false));
      return this;
   }

   public StateMachine<S, E> selfTransition(S from, E event) {
      Objects.requireNonNull(from, "from");
      Objects.requireNonNull(event, "event");
      this.transitions.computeIfAbsent(from, k -> new LinkedHashMap<>())
         .put(event, new StateMachine.Transition<>(from, true));
      return this;
   }

   public boolean fire(E event) {
      if (event == null) {
         return false;
      } else if (this.transitioning) {
         this.pending.add(event);
         // A nested call returns true without knowing whether the queued event will match; the
         // outer call handles it.
         return true;
      } else {
         boolean any = false;
         this.transitioning = true;

         try {
            // any becomes true if at least one event, the first or a queued one, had a registered
            // transition.
            any |= this.fireOne(event);

            while(!this.pending.isEmpty()) {
               E queued = this.pending.poll();
               any |= this.fireOne(queued);
            }
         } finally {
            this.transitioning = false;
            // Clearing here drops events still queued when a handler threw, so they never run on a
            // later fire.
            this.pending.clear();
         }

         return any;
      }
   }

   private boolean fireOne(E event) {
      Map<E, StateMachine.Transition<S>> stateTransitions = this.transitions.get(this.current);
      if (stateTransitions == null) {
         return false;
      } else {
         StateMachine.Transition<S> t = stateTransitions.get(event);
         if (t == null) {
            return false;
         } else if (!t.self && !Objects.equals(t.to, this.current)) {
            S from = this.current;
            S to = t.to;
            Consumer<S> exit = this.onExit.get(from);
            if (exit != null) {
               // An exception from the exit handler leaves fire before current changes. One from
               // the enter handler is swallowed after current has already changed.
               exit.accept(from);
            }

            this.current = to;
            Consumer<S> enter = this.onEnter.get(to);
            if (enter != null) {
               try {
                  enter.accept(to);
               } catch (Throwable ignored) {
               }
            }

            return true;
         } else {
            return true;
         }
      }
   }

   public boolean canFire(E event) {
      Map<E, StateMachine.Transition<S>> stateTransitions = this.transitions.get(this.current);
      // Only checks that a transition is registered for the current state, so self transitions
      // count as well.
      return event != null && stateTransitions != null && stateTransitions.containsKey(event);
   }

   public void reset() {
      if (!Objects.equals(this.current, this.initial)) {
         // Called from within a handler, reset sets the state directly without handlers and drops
         // queued events, so the outer fire then finds nothing pending.
         if (this.transitioning) {
            this.current = this.initial;
            this.pending.clear();
         } else {
            // The guard makes events fired from these handlers queue up; the finally block then
            // clears them, so they never run.
            this.transitioning = true;

            try {
               Consumer<S> exit = this.onExit.get(this.current);
               if (exit != null) {
                  exit.accept(this.current);
               }

               this.current = this.initial;
               Consumer<S> enter = this.onEnter.get(this.initial);
               if (enter != null) {
                  enter.accept(this.initial);
               }
            } finally {
               this.transitioning = false;
               this.pending.clear();
            }

         }
      }
   }

   private static final class Transition<S> {
      final S to;
      final boolean self;

      Transition(S to, boolean self) {
         this.to = to;
         this.self = self;
      }
   }
}

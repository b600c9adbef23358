/*
 * Drives StateMachine through nested states whose hooks append to a shared log, so each assertion
 * checks the exact order of enter, init, exit and final calls. Logged handles only its configured
 * event: END moves to the final state, any other matching event moves to target, and an unhandled
 * event returns false so that it can go to the parent.
 */
package jp.synotia.sdk.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StateMachineTest {
    private static final int GO = 1;
    private static final int BACK = 2;
    private static final int END = 3;
    private static final int SELF = 4;

    private final List<String> log = new ArrayList<String>();

    /**
     * A test state that records name.hook in log. Each test sets event and target after
     * construction.
     */
    private class Logged extends StateMachine.State {
        final String name;
        StateMachine.State target;
        int event;

        Logged(String name, StateMachine.State parent) {
            super(parent);
            this.name = name;
        }

        Logged(String name) {
            this.name = name;
        }

        @Override public void onInit() { log.add(name + ".init"); }
        @Override public void onEnter() { log.add(name + ".enter"); }
        @Override public void onExit() { log.add(name + ".exit"); }
        @Override public void onFinal() { log.add(name + ".final"); }

        @Override
        public boolean handleEvent(int e, Object arg) {
            // Returning false reports that this state did not consume the event, and the machine
            // then offers it to the parent state.
            if (e == event) {
                if (e == END) {
                    transitToFinalState();
                } else {
                    transitTo(target);
                }
                return true;
            }
            return false;
        }
    }

    @Test
    public void nestedTransitionsRunExitAndEnterAlongThePath() {
        Logged a = new Logged("A");
        Logged a1 = new Logged("A1", a);
        Logged b = new Logged("B");
        Logged b1 = new Logged("B1", b);
        a1.event = GO;
        a1.target = b1;
        b.event = BACK;
        b.target = a;
        StateMachine machine = new StateMachine(a1);
        boolean[] ended = {false};
        machine.setOnArrivedFinalStateListener(m -> ended[0] = true);

        machine.start();
        assertTrue(machine.isRunning());
        // start enters from the outermost ancestor down to the initial leaf, then calls init only
        // on that leaf.
        assertEquals("[A.enter, A1.enter, A1.init]", log.toString());

        log.clear();
        machine.sendEvent(GO);
        // Exits run from the leaf upward, and entries run from the top down into B1; init goes
        // only to the state actually reached.
        assertEquals("[A1.exit, A.exit, B.enter, B1.enter, B1.init]", log.toString());

        // An event B1 does not handle bubbles up to its parent B.
        log.clear();
        machine.sendEvent(BACK, "arg");
        // The target is A itself, not one of its children, so A gets init right after enter.
        assertEquals("[B1.exit, B.exit, A.enter, A.init]", log.toString());

        // An event that no state handles changes nothing. finish then calls the final-state
        // listener and stops the machine.
        machine.sendEvent(99);
        machine.finish();
        assertTrue(ended[0]);
        assertFalse(machine.isRunning());
    }

    @Test
    public void selfAndAncestorTransitionsAndFinalState() {
        Logged p = new Logged("P");
        Logged c = new Logged("C", p);
        c.event = SELF;
        c.target = c;
        StateMachine machine = new StateMachine(c);
        machine.start();

        log.clear();
        machine.sendEvent(SELF);
        // A self transition still exits and re-enters C, and the parent P is left untouched.
        assertEquals("[C.exit, C.enter, C.init]", log.toString());

        c.event = GO;
        c.target = p;
        log.clear();
        machine.sendEvent(GO);
        // Moving to the parent P exits P as well, so P is entered and initialized again.
        assertEquals("[C.exit, P.exit, P.enter, P.init]", log.toString());

        p.event = END;
        log.clear();
        machine.sendEvent(END);
        // Reaching the final state exits only the active state, and the onFinal hook is never
        // recorded.
        assertEquals("[P.exit]", log.toString());
        assertFalse(machine.isRunning());
    }
}

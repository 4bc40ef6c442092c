/*
 * The engine stand-in (stubs/engine): the native engine library is not in this repository. Its
 * Robolectric shadows record every call that the framework makes into the engine here, in order,
 * and answer only what lets the Java side go on. See README.
 */
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The one log of calls into the engine, shared by the start and the tests. */
public final class EngineLog {
    /** One call: the native method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.size(); i++) {
                Object arg = args.get(i);
                sb.append(i > 0 ? ", " : "").append(arg instanceof int[] ? Arrays.toString((int[]) arg) : String.valueOf(arg));
            }
            return sb.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final Map<String, Object> answers = new ConcurrentHashMap<>();

    private EngineLog() {
    }

    static void record(String name, Object... args) {
        synchronized (calls) {
            calls.add(new Call(name, args));
        }
    }

    /** Every call so far, oldest first. */
    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The calls of one native method, oldest first. */
    public static List<Call> calls(String name) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls()) {
            if (call.name.equals(name))
                result.add(call);
        }
        return result;
    }

    /** Sets what the engine answers to a method that hands back engine state (such as a path). */
    public static void answer(String name, Object value) {
        answers.put(name, value);
    }

    static Object answerFor(String name, Object otherwise) {
        return answers.getOrDefault(name, otherwise);
    }

    /** Forgets all calls, answers and engine state, as a new process would. */
    public static void reset() {
        synchronized (calls) {
            calls.clear();
        }
        answers.clear();
        ShadowHttpClient.serverTimeDifference = 0;
        ShadowPrintManager.jobs.clear();
    }
}

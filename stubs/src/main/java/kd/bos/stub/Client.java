package kd.bos.stub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in internals: the client side of the host. It keeps the forms open in this session (the
 * last opened is the current one), what they showed the user, a confirm waiting for an answer, and
 * the events that come back from the client after the current event has returned.
 */
public class Client {
    private static final Deque<FormView> VIEWS = new ArrayDeque<>();
    private static final StringBuilder OUT = new StringBuilder();
    private static final List<Runnable> LATER = new ArrayList<>();
    private static Object[] confirm;

    public static FormView current() {
        return VIEWS.peek();
    }

    public static void push(FormView view) {
        VIEWS.push(view);
    }

    public static void remove(FormView view) {
        VIEWS.remove(view);
    }

    public static void reset() {
        VIEWS.clear();
        LATER.clear();
        confirm = null;
        OUT.setLength(0);
    }

    public static void say(FormView view, String kind, String text) {
        OUT.append('[').append(view == null ? "host" : view.getFormShowParameter().getFormId()).append("] ")
                .append(kind).append(": ").append(text).append('\n');
    }

    public static String takeOutput() {
        String s = OUT.toString();
        OUT.setLength(0);
        return s;
    }

    /** An event that the client sends back after the current one has returned. */
    public static void later(Runnable r) {
        LATER.add(r);
    }

    public static void runLater() {
        while (!LATER.isEmpty()) {
            LATER.remove(0).run();
        }
    }

    public static void confirm(FormView view, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = new Object[] {view, options, listener};
    }

    /** Takes the waiting confirm: {view, options, listener}, or null. */
    public static Object[] takeConfirm() {
        Object[] c = confirm;
        confirm = null;
        return c;
    }

    /** The open view of this page id, or null. */
    public static FormView view(String pageId) {
        return VIEWS.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    /** The last opened view of this form id, or null. */
    public static FormView find(String formId) {
        return VIEWS.stream().filter(v -> formId.equals(v.getFormShowParameter().getFormId())).findFirst().orElse(null);
    }

    /** The user turns to another open form (e.g. one shown inside a container of the current one). */
    public static void focus(String formId) {
        for (FormView v : VIEWS) {
            if (v.getFormShowParameter().getFormId().equals(formId)) {
                VIEWS.remove(v);
                VIEWS.push(v);
                return;
            }
        }
        throw new IllegalArgumentException("no open form " + formId);
    }
}

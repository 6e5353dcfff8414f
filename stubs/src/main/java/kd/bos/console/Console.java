package kd.bos.console;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Client;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's client: reads commands, one a line, and prints what a user would see
 * after each (see README.md for the commands).
 */
public class Console {
    public static void main(String[] args) throws IOException {
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                System.out.print(run(line));
                System.out.flush();
            }
        }
    }

    /** Runs one command; returns what the user sees after it. */
    public static String run(String line) {
        List<String> t = tokens(line);
        if ("custom".equals(t.get(0)) && t.size() > 3) {
            // custom KEY EVENT ARGS: the arguments are the rest of the line as typed (JSON)
            t = new ArrayList<>(t.subList(0, 3));
            t.add(line.trim().split("\\s+", 4)[3]);
        }
        StringBuilder out = new StringBuilder();
        try {
            if (Client.current() != null) {
                Client.current().refreshEntityType();
            }
            out.append(command(t));
            Client.runLater();
        } catch (RuntimeException e) {
            Throwable c = e;
            while (c.getCause() != null && c.getMessage() == null) {
                c = c.getCause();
            }
            out.append("error: ").append(c.getMessage() == null ? c.toString() : c.getMessage()).append('\n');
        }
        return Client.takeOutput() + out;
    }

    private static FormView view() {
        FormView v = Client.current();
        if (v == null) {
            throw new IllegalStateException("no form is open");
        }
        return v;
    }

    private static int row(List<String> t, int i) {
        return t.size() > i ? Integer.parseInt(t.get(i)) - 1 : -1;
    }

    private static String command(List<String> t) {
        String cmd = t.get(0);
        switch (cmd) {
            case "open": {
                FormShowParameter p = new FormShowParameter();
                p.setFormId(t.get(1));
                int i = 2;
                if (t.size() > 2 && !t.get(2).contains("=")) {
                    p.setPkId(t.get(2).matches("\\d+") ? (Object) Long.valueOf(t.get(2)) : t.get(2));
                    p.setStatus(kd.bos.bill.OperationStatus.EDIT);
                    i = 3;
                }
                params(p, t, i);
                FormView current = Client.current();
                // parent=FORMID naming the form in front opens the new form as its child
                FormView.show(p, current != null && current.getEntityId().equals(p.getParentFormId()) ? current : null);
                return "";
            }
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setBillFormId(t.get(1));
                params(p, t, 2);
                FormView.show(p, null);
                return "";
            }
            case "set": {
                // a cell of another row: the client makes that row current before it sends the value
                IDataEntityProperty cell = view().getModel().getDataEntityType().findProperty(t.get(1));
                if (row(t, 3) >= 0 && cell != null && ((DynamicProperty) cell).getParent() instanceof kd.bos.entity.EntryType) {
                    view().getModel().setEntryCurrentRowIndex(((DynamicProperty) cell).getParent().getName(), row(t, 3));
                }
                view().getModel().setValue(t.get(1), "null".equals(t.get(2)) ? null : t.get(2), row(t, 3));
                return "";
            }
            case "click":
                Control c = view().getControl(t.get(1));
                c.click();
                return "";
            case "item":
                Toolbar tb = view().getControl(t.get(1));
                tb.itemClick(t.get(2), t.size() > 3 ? t.get(3) : t.get(2));
                return "";
            case "op":
                view().invokeOperation(t.get(1));
                return "";
            case "f7":
                if (view() instanceof ListView) {
                    ((ListView) view()).filterF7(t.get(1));
                    return "";
                }
                BasedataEdit edit = view().getControl(t.get(1));
                edit.f7(row(t, 2));
                return "";
            case "addrow":
                view().getModel().createNewEntryRow(t.get(1));
                return "";
            case "delrow":
                view().deleteRows(t.get(1), new int[] {row(t, 2)});
                return "";
            case "cell":
                ((kd.bos.form.control.EntryGrid) view().getControl(t.get(1))).cellClick(t.get(2), row(t, 3));
                return "";
            case "rowclick": {
                kd.bos.form.control.EntryGrid grid = view().getControl(t.get(1));
                grid.clickRow(row(t, 2));
                return "";
            }
            case "tab": {
                kd.bos.form.container.Tab tab = view().getControl(t.get(1));
                tab.selectTab(t.get(2));
                return "";
            }
            case "host":
                kd.bos.stub.Host.set(t.get(1), t.size() > 2 ? t.get(2) : "");
                return "";
            case "select": {
                if (view().getControl(t.get(1)) instanceof kd.bos.list.BillList) {
                    ((kd.bos.list.BillList) view().getControl(t.get(1))).rowClick(Integer.parseInt(t.get(2)) - 1);
                    return "";
                }
                if (!t.get(1).matches("\\d+") && !(view() instanceof ListView)) {
                    kd.bos.form.control.EntryGrid grid = view().getControl(t.get(1));
                    grid.selectRows(t.subList(2, t.size()).stream().mapToInt(r -> Integer.parseInt(r) - 1).toArray());
                    return "";
                }
                int[] rows = new int[t.size() - 1];
                for (int i = 1; i < t.size(); i++) {
                    rows[i - 1] = t.get(i).matches("\\d+") ? Integer.parseInt(t.get(i)) : rowOf((ListView) view(), t.get(i));
                }
                ((ListView) view()).select(rows);
                return "";
            }
            case "answer": {
                Object[] c2 = Client.takeConfirm();
                if (c2 == null) {
                    return "no confirm is waiting\n";
                }
                boolean yes = "yes".equalsIgnoreCase(t.get(1));
                MessageBoxResult result = yes ? MessageBoxResult.Yes : c2[1] == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
                ((FormView) c2[0]).confirmAnswered((ConfirmCallBackListener) c2[2], result);
                return "";
            }
            case "back":
                view().close();
                return "";
            case "filter":
                kd.bos.form.control.FilterGrid grid = view().getControl(t.get(1));
                grid.addRow(t.get(2), t.get(3), t.size() > 4 ? t.get(4) : null);
                return "";
            case "code":
                ((kd.bos.form.control.CodeEdit) view().getControl(t.get(1))).setText(String.join(" ", t.subList(2, t.size())));
                return "";
            case "link":
                if (!(view() instanceof ListView)) {
                    // a hyperlink cell of an entry: FIELD ROW
                    kd.bos.form.control.EntryGrid linkGrid = view().getControl(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) view().getModel().getProperty(t.get(1))).getParent().getName());
                    if (linkGrid.hasPackageDataListeners() && !linkGrid.isLink(t.get(1), row(t, 2))) {
                        return "no link on " + t.get(1) + " row " + t.get(2) + "\n";
                    }
                    linkGrid.hyperLinkClick(t.get(1), row(t, 2));
                    return "";
                }
                ((ListView) view()).hyperLinkClick(t.get(1), Integer.parseInt(t.get(2)));
                return "";
            case "fire": {
                String task = kd.bos.schedule.server.JobDispatcherProxy.fire(t.get(1));
                return task == null ? "schedule " + t.get(1) + " is not enabled\n" : "";
            }
            case "wait":
                kd.bos.schedule.server.JobDispatcherProxy.awaitAll();
                return "";
            case "load": {
                StringBuilder out = new StringBuilder();
                InputStream in = Console.class.getResourceAsStream(t.get(1));
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in != null ? in : new FileInputStream(t.get(1)), StandardCharsets.UTF_8))) {
                    for (String line = r.readLine(); line != null; line = r.readLine()) {
                        if (!line.isBlank() && !line.startsWith("#")) {
                            out.append(run(line));
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return out.toString();
            }
            case "step":
                ((kd.bos.form.container.Wizard) view().getControl(t.get(1))).stepReached(Integer.parseInt(t.get(2)));
                return "";
            case "page":
                Client.focus(t.get(1));
                return "";
            case "pick": {
                // what a picker of the platform hands back: one value, or name=value pairs as a map
                Object v = t.size() == 2 && !t.get(1).contains("=") ? t.get(1) : new java.util.HashMap<String, Object>();
                for (String kv : v instanceof java.util.Map ? t.subList(1, t.size()) : new ArrayList<String>()) {
                    String[] a = kv.split("=", 2);
                    ((java.util.Map<String, Object>) v).put(a[0], a[1].matches("\\d+") ? (Object) Integer.valueOf(a[1]) : a[1]);
                }
                view().returnDataToParent(v);
                view().close();
                return "";
            }
            case "cache":
                view().getPageCache().put(t.get(1), t.get(2));
                return "";
            case "import":
                return importRecord(t);
            case "show":
                return view().describe();
            case "new":
                return newRecord(t);
            case "sql":
                return sql(String.join(" ", t.subList(1, t.size())));
            case "custom":
                view().customEvent(t.get(1), t.get(2), t.size() > 3 ? String.join(" ", t.subList(3, t.size())) : null);
                return "";
            case "search":
                ((kd.bos.form.control.Search) view().getControl(t.get(1))).enter(t.size() > 2 ? t.get(2) : "");
                return "";
            case "node":
                ((kd.bos.form.control.TreeView) view().getControl(t.get(1))).nodeClicked(null, t.get(2));
                return "";
            case "return":
                view().returnDataToParent(returnValue(String.join(" ", t.subList(1, t.size()))));
                return "";
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** name=value words: app= and parent= set the show parameter, the others are custom parameters. */
    private static void params(FormShowParameter p, List<String> t, int from) {
        for (String kv : t.subList(from, t.size())) {
            String[] a = kv.split("=", 2);
            if ("app".equals(a[0])) {
                p.setAppId(a[1]);
            } else if ("parent".equals(a[0])) {
                p.setParentFormId(a[1]);
                if (Client.find(a[1]) != null) {
                    p.setParentPageId(Client.find(a[1]).getPageId());
                }
            } else if ("caption".equals(a[0])) {
                p.setCaption(a[1]);
            } else if ("status".equals(a[0]) && a[1].matches("ADDNEW|EDIT|VIEW")) {
                p.setStatus(kd.bos.bill.OperationStatus.valueOf(a[1]));
            } else if ("formid".equals(a[0])) {
                p.setFormId(a[1]);
            } else if (a[1].length() > 1 && a[1].startsWith("'") && a[1].endsWith("'")) {
                // a value in single quotes stays text, e.g. 'true'
                p.setCustomParam(a[0], a[1].substring(1, a[1].length() - 1));
            } else if ("true".equals(a[1]) || "false".equals(a[1])) {
                p.setCustomParam(a[0], Boolean.valueOf(a[1]));
            } else if (a[1].startsWith("b64:")) {
                // a map of id lists as an opener passes it: Base64 of the serialized map
                java.util.HashMap<String, List<Long>> map = new java.util.HashMap<>();
                com.alibaba.fastjson.JSON.parseObject(a[1].substring(4)).forEach((k, v) ->
                        map.put(k, new ArrayList<>(((com.alibaba.fastjson.JSONArray) v).toJavaList(Long.class))));
                p.setCustomParam(a[0], kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(map));
            } else {
                p.setCustomParam(a[0], a[1].startsWith("{") || a[1].startsWith("[") ? com.alibaba.fastjson.JSON.parse(a[1]) : a[1]);
            }
        }
    }

    /** A record as another form of the platform would save it; ENTRY.FIELD=value fills entry rows. */
    private static String newRecord(List<String> t) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(t.get(1));
        DynamicObject o = type.createInstance();
        for (String kv : t.subList(2, t.size())) {
            String[] a = kv.split("=", 2);
            Object value = "null".equals(a[1]) ? null : a[1];
            String[] path = a[0].split("\\.", 2);
            if (path.length == 2 && type.getProperty(path[0]) instanceof EntryProp) {
                List<DynamicObject> rows = o.getDynamicObjectCollection(path[0]);
                if (rows.isEmpty() || rows.get(rows.size() - 1).values().containsKey(path[1])) {
                    o.getDynamicObjectCollection(path[0]).addNew();
                }
                DynamicObject row = rows.get(rows.size() - 1);
                row.set(path[1], ((DynamicProperty) row.getDynamicObjectType().getProperty(path[1])).convert(value));
            } else if ("id".equals(a[0])) {
                o.setPkValue(type.getPrimaryKey().getPropertyType() == Long.class ? (Object) Long.valueOf(a[1]) : a[1]);
            } else {
                IDataEntityProperty p = type.getProperty(a[0]);
                if (p == null) {
                    throw new IllegalArgumentException(t.get(1) + " has no field " + a[0]);
                }
                o.set(a[0], ((DynamicProperty) p).convert(value));
            }
        }
        Store.get().save(o);
        return "saved " + t.get(1) + " id=" + o.getPkValue() + "\n";
    }

    /** A row imported into a form's entity: the form's plug-ins may refuse it in beforeImportData. */
    private static String importRecord(List<String> t) {
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        for (String kv : t.subList(2, t.size())) {
            data.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
        }
        kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e = new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(t.get(1), data);
        for (String name : kd.bos.stub.Meta.get(t.get(1)).getPlugins()) {
            try {
                ((kd.bos.form.plugin.AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance()).beforeImportData(e);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        if (e.isCancel()) {
            return "import cancelled: " + e.getCancelMessage() + "\n";
        }
        List<String> words = new ArrayList<>(t);
        words.set(0, "new");
        return newRecord(words);
    }

    private static String sql(String sql) {
        Store store = Store.get();
        synchronized (store) {
            try (Statement st = store.conn().createStatement()) {
                if (!st.execute(sql)) {
                    return "ok, " + st.getUpdateCount() + " rows\n";
                }
                StringBuilder sb = new StringBuilder();
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            sb.append(i > 1 ? " " : "  ").append(md.getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
                        }
                        sb.append('\n');
                    }
                }
                return sb.toString();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    private static List<String> tokens(String line) {
        List<String> list = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char ch : line.trim().toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (any) {
                    list.add(cur.toString());
                }
                cur.setLength(0);
                any = false;
            } else {
                cur.append(ch);
                any = true;
            }
        }
        if (any) {
            list.add(cur.toString());
        }
        return list;
    }

    /** What the user picks in a child form: JSON (single quotes allowed), arrays of texts as String[]; else the text. */
    private static Object returnValue(String text) {
        if (!text.startsWith("{") && !text.startsWith("[")) {
            return text;
        }
        Object v = com.alibaba.fastjson.JSON.parse(text);
        if (v instanceof java.util.Map) {
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            ((java.util.Map<?, ?>) v).forEach((k, x) -> m.put(k.toString(), x instanceof java.util.List ? ((java.util.List<?>) x).stream().map(String::valueOf).toArray(String[]::new) : x));
            return m;
        }
        return v;
    }

    /** The 1-based number of the list row whose pk is the given text (a list of records keyed by number). */
    private static int rowOf(ListView list, String pk) {
        for (int i = 0; i < list.getRows().size(); i++) {
            if (pk.equals(String.valueOf(list.getRows().get(i).getPkValue()))) {
                return i + 1;
            }
        }
        throw new IllegalArgumentException("no row with id " + pk);
    }
}

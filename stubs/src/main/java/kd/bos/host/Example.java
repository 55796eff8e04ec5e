// Part of the platform stand-in: the example start. Loads a data file, sets the request context, opens a form and acts on it as a user would.
package kd.bos.host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;

/**
 * Usage: Example [--user ID] [--org ID] [--pk ID] [--param KEY=VALUE]... DATA.json FORMID [VERB ARGS]...
 * Verbs: set FIELD VALUE [ROW] | click KEY | item TOOLBAR ITEM | op OPERATION | f7 FIELD [PK...] | answer Yes|No |
 * custom KEY EVENT ARGS | upload BUTTON FILE | node ID | select PK... | pick PK... | callback | child | parent
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        List<String> a = Arrays.asList(args);
        int i = 0;
        RequestContext ctx = RequestContext.get();
        Long pk = null;
        Map<String, Object> params = new LinkedHashMap<>();
        for (; i < a.size() && a.get(i).startsWith("--"); i += 2) {
            if ("--user".equals(a.get(i))) {
                ctx.setUserId(a.get(i + 1));
            } else if ("--org".equals(a.get(i))) {
                ctx.setOrgId(Long.parseLong(a.get(i + 1)));
            } else if ("--pk".equals(a.get(i))) {
                pk = Long.valueOf(a.get(i + 1));
            } else if ("--param".equals(a.get(i))) {
                String[] kv = a.get(i + 1).split("=", 2);
                params.put(kv[0], kv[1]);
            }
        }
        Store.get().loadResource("data/preset.json");
        Store.get().loadFile(a.get(i++));
        standin.StandInServer.configure();
        standin.StandInServer.proxy();
        try {
            run(a, i, pk, params);
        } finally {
            standin.StandInServer.stop();
        }
    }

    /** opens the form and runs the verbs from position i on, printing what the view shows after each */
    private static void run(List<String> a, int i, Long pk, Map<String, Object> params) throws Exception {
        FormView view = Host.open(a.get(i++), pk, params);
        System.out.println("> open\n" + Host.describe(view));
        while (i < a.size()) {
            String verb = a.get(i++);
            StringBuilder said = new StringBuilder("> " + verb);
            switch (verb) {
                case "set":
                    String field = a.get(i++);
                    String value = a.get(i++);
                    int row = i < a.size() && a.get(i).matches("\\d+") ? Integer.parseInt(a.get(i++)) : -1;
                    said.append(' ').append(field).append(' ').append(value);
                    view.setValue(field, value, row);
                    break;
                case "click":
                    said.append(' ').append(a.get(i));
                    view.click(a.get(i++));
                    break;
                case "item":
                    said.append(' ').append(a.get(i)).append(' ').append(a.get(i + 1));
                    view.itemClick(a.get(i++), a.get(i++));
                    break;
                case "op":
                    said.append(' ').append(a.get(i));
                    view.operate(a.get(i++));
                    break;
                case "f7":
                    String f7Field = a.get(i++);
                    List<String> pks = numbers(a, i);
                    i += pks.size();
                    said.append(' ').append(f7Field).append(' ').append(pks);
                    view.f7(f7Field, -1, pks.stream().map(Long::valueOf).toArray());
                    break;
                case "answer":
                    said.append(' ').append(a.get(i));
                    view.answer(MessageBoxResult.valueOf(a.get(i++)));
                    break;
                case "custom":
                    said.append(' ').append(a.get(i)).append(' ').append(a.get(i + 1));
                    view.customEvent(a.get(i++), a.get(i++), a.get(i++));
                    break;
                case "upload":
                    String button = a.get(i++);
                    String file = a.get(i++);
                    said.append(' ').append(button).append(' ').append(file);
                    view.upload(button, Paths.get(file).getFileName().toString(), Files.readAllBytes(Paths.get(file)));
                    break;
                case "node":
                    said.append(' ').append(a.get(i));
                    view.nodeClick(null, a.get(i++));
                    break;
                case "select":
                case "pick":
                    List<String> rows = numbers(a, i);
                    i += rows.size();
                    said.append(' ').append(rows);
                    if ("select".equals(verb)) {
                        view.select(rows.stream().map(Long::valueOf).toArray());
                    } else {
                        view.pick(rows.stream().map(Long::valueOf).toArray());
                    }
                    break;
                case "callback":
                    said.append(' ').append(view.runClientCallBack());
                    break;
                case "child":
                    view = view.getChild();
                    break;
                case "parent":
                    view = view.getParentView();
                    break;
                default:
                    throw new IllegalArgumentException("verb not known: " + verb);
            }
            System.out.println(said + "\n" + Host.describe(view));
        }
    }

    /** the numbers from position i on, up to the next verb */
    private static List<String> numbers(List<String> a, int i) {
        int end = i;
        while (end < a.size() && a.get(end).matches("-?\\d+")) {
            end++;
        }
        return a.subList(i, end);
    }
}

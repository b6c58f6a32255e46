/*
 * STAND-IN, not part of the product: the small shell of FirewallDeviceStandIn, which plays a
 * firewall device (pfSense, OPNsense, SelleZa firewall) over SSH for local runs. It parses the
 * command lines the project sends (quotes, ";", "&", "&&", "||", "|", "( )", "<", ">", ">>", "2>",
 * "2>&1") and runs each simple command through the programs the device registers. Anything it
 * does not know fails like a missing command: "not found", exit 127.
 */
package com.selleza.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Parses a command line into sequence, and-or, pipe, group and simple-command nodes and runs them
 * in process, with all output held in memory; unlike sh it expands no $variables, wildcards or ~,
 * and # starts no comment.
 */
final class StandInShell {

    record Result(byte[] out, byte[] err, int code) {
        static Result ok(String out) {
            return new Result(bytes(out), new byte[0], 0);
        }

        static Result fail(int code, String err) {
            return new Result(new byte[0], bytes(err), code);
        }

        String outText() {
            return new String(out, StandardCharsets.UTF_8);
        }
    }

    /**
     * One simple command: its arguments (program first), its input, and whether it runs through sudo.
     */
    record Call(List<String> args, Supplier<byte[]> in, boolean root) {
        String arg(int i) {
            return i < args.size() ? args.get(i) : "";
        }

        String input() {
            return new String(in.get(), StandardCharsets.UTF_8);
        }
    }

    interface Program {
        Result run(Call call) throws IOException;
    }

    private record Tok(String text, boolean op) {
    }

    private interface Node {
    }

    private record Seq(Node first, Node second) implements Node {
    }

    private record AndOr(Node first, String op, Node second) implements Node {
    }

    private record Pipe(List<Node> stages) implements Node {
    }

    private record Redir(String op, String target) {
    }

    private record Group(Node inner, List<Redir> redirs) implements Node {
    }

    private record Simple(List<String> words, List<Redir> redirs) implements Node {
    }

    private static final List<String> OPS = List.of("2>&1", "&&", "||", ">>", "2>", ">", "<", "|", "&", ";", "(", ")");

    private final Map<String, Program> programs;
    private final Function<String, Path> files;

    /**
     * @param programs programs by name ("cat") or by full path ("/etc/rc.reboot")
     * @param files    maps a device path to the file that holds it
     */
    StandInShell(Map<String, Program> programs, Function<String, Path> files) {
        this.programs = programs;
        this.files = files;
    }

    Result run(String commandLine, Supplier<byte[]> channelInput) throws IOException {
        List<Tok> toks = tokenize(commandLine);
        int[] pos = {0};
        Node node = parseList(toks, pos);
        if (pos[0] < toks.size()) {
            return Result.fail(2, "sh: syntax error near unexpected token `" + toks.get(pos[0]).text() + "'\n");
        }
        try {
            return eval(node, channelInput);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> toks = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inWord = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                // An unclosed single quote takes the rest of the line, where sh stops with a
                // syntax error.
                int end = s.indexOf('\'', i + 1);
                end = end < 0 ? s.length() : end;
                cur.append(s, i + 1, end);
                i = end;
                inWord = true;
            } else if (c == '"') {
                for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                    if (s.charAt(i) == '\\' && i + 1 < s.length() && "\"\\$`".indexOf(s.charAt(i + 1)) >= 0) {
                        i++;
                    }
                    cur.append(s.charAt(i));
                }
                inWord = true;
            } else if (c == '\\' && i + 1 < s.length()) {
                cur.append(s.charAt(++i));
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                inWord = flush(toks, cur, inWord);
            } else {
                final int at = i;
                String op = OPS.stream().filter(o -> s.startsWith(o, at)).findFirst().orElse(null);
                if (op != null && op.startsWith("2") && inWord) {
                    op = null;
                }
                if (op != null) {
                    inWord = flush(toks, cur, inWord);
                    toks.add(new Tok(op, true));
                    i += op.length() - 1;
                } else {
                    cur.append(c);
                    inWord = true;
                }
            }
        }
        flush(toks, cur, inWord);
        return toks;
    }

    private static boolean flush(List<Tok> toks, StringBuilder cur, boolean inWord) {
        if (inWord) {
            toks.add(new Tok(cur.toString(), false));
            cur.setLength(0);
        }
        return false;
    }

    private static boolean at(List<Tok> toks, int[] pos, String... ops) {
        return pos[0] < toks.size() && toks.get(pos[0]).op() && List.of(ops).contains(toks.get(pos[0]).text());
    }

    private static Node parseList(List<Tok> toks, int[] pos) {
        Node node = parseAndOr(toks, pos);
        // A "&" puts nothing in the background as sh does: the left side finishes first and the
        // outputs of both sides are joined.
        while (at(toks, pos, ";", "&")) {
            pos[0]++;
            if (pos[0] >= toks.size() || at(toks, pos, ")")) {
                break;
            }
            node = new Seq(node, parseAndOr(toks, pos));
        }
        return node;
    }

    private static Node parseAndOr(List<Tok> toks, int[] pos) {
        Node node = parsePipe(toks, pos);
        while (at(toks, pos, "&&", "||")) {
            String op = toks.get(pos[0]++).text();
            node = new AndOr(node, op, parsePipe(toks, pos));
        }
        return node;
    }

    private static Node parsePipe(List<Tok> toks, int[] pos) {
        List<Node> stages = new ArrayList<>(List.of(parseCommand(toks, pos)));
        while (at(toks, pos, "|")) {
            pos[0]++;
            stages.add(parseCommand(toks, pos));
        }
        return stages.size() == 1 ? stages.get(0) : new Pipe(stages);
    }

    private static Node parseCommand(List<Tok> toks, int[] pos) {
        if (at(toks, pos, "(")) {
            pos[0]++;
            Node inner = parseList(toks, pos);
            // A missing ")" is accepted here, where sh reports a syntax error.
            if (at(toks, pos, ")")) {
                pos[0]++;
            }
            return new Group(inner, parseRedirs(toks, pos, null));
        }
        List<String> words = new ArrayList<>();
        List<Redir> redirs = parseRedirs(toks, pos, words);
        return new Simple(words, redirs);
    }

    /**
     * Reads redirections, and words too when a list for them is given.
     */
    private static List<Redir> parseRedirs(List<Tok> toks, int[] pos, List<String> words) {
        List<Redir> redirs = new ArrayList<>();
        while (pos[0] < toks.size()) {
            Tok tok = toks.get(pos[0]);
            if (!tok.op() && words != null) {
                words.add(tok.text());
                pos[0]++;
            } else if (tok.op() && tok.text().equals("2>&1")) {
                redirs.add(new Redir("2>&1", null));
                pos[0]++;
            } else if (tok.op() && List.of(">", ">>", "2>", "<").contains(tok.text()) && pos[0] + 1 < toks.size()) {
                redirs.add(new Redir(tok.text(), toks.get(pos[0] + 1).text()));
                pos[0] += 2;
            } else {
                break;
            }
        }
        return redirs;
    }

    private Result eval(Node node, Supplier<byte[]> in) {
        if (node instanceof Seq seq) {
            return join(eval(seq.first(), in), eval(seq.second(), in));
        }
        if (node instanceof AndOr andOr) {
            Result first = eval(andOr.first(), in);
            boolean runSecond = andOr.op().equals("&&") ? first.code() == 0 : first.code() != 0;
            return runSecond ? join(first, eval(andOr.second(), in)) : first;
        }
        if (node instanceof Pipe pipe) {
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Result last = null;
            Supplier<byte[]> stageIn = in;
            for (Node stage : pipe.stages()) {
                last = eval(stage, stageIn);
                err.writeBytes(last.err());
                byte[] out = last.out();
                stageIn = () -> out;
            }
            return new Result(last.out(), err.toByteArray(), last.code());
        }
        if (node instanceof Group group) {
            return redirect(eval(group.inner(), in), group.redirs());
        }
        Simple simple = (Simple) node;
        Supplier<byte[]> input = in;
        for (Redir r : simple.redirs()) {
            if (r.op().equals("<")) {
                // A missing input file gives empty input, whereas sh reports the error and does
                // not run the command.
                input = () -> read(r.target());
            }
        }
        return redirect(runSimple(simple.words(), input), simple.redirs());
    }

    private static Result join(Result a, Result b) {
        return new Result(concat(a.out(), b.out()), concat(a.err(), b.err()), b.code());
    }

    private Result redirect(Result r, List<Redir> redirs) {
        byte[] out = r.out();
        byte[] err = r.err();
        // Redirections act on the finished output in list order. So "cmd >f 2>&1" leaves stderr in
        // the result instead of putting it in f as sh does, and "cmd 2>&1 >f" puts both streams in
        // f.
        for (Redir redir : redirs) {
            switch (redir.op()) {
                case ">", ">>" -> {
                    write(redir.target(), out, redir.op().equals(">>"));
                    out = new byte[0];
                }
                case "2>" -> {
                    write(redir.target(), err, false);
                    err = new byte[0];
                }
                case "2>&1" -> {
                    out = concat(out, err);
                    err = new byte[0];
                }
                default -> {
                }
            }
        }
        return new Result(out, err, r.code());
    }

    /**
     * Leading sudo, nice, env and VAR=value words only change how the program runs.
     */
    private Result runSimple(List<String> words, Supplier<byte[]> in) {
        List<String> args = new ArrayList<>(words);
        boolean root = false;
        while (!args.isEmpty()) {
            String first = args.get(0);
            if (first.equals("sudo")) {
                root = true;
                args.remove(0);
                // Option values are not skipped, so "sudo -u admin cmd" runs "admin". Likewise
                // "nice -n 5 cmd" below runs "-n", where sudo and nice would run cmd.
                while (!args.isEmpty() && args.get(0).startsWith("-")) {
                    args.remove(0);
                }
            } else if (first.equals("nice") || first.equals("env") || first.matches("[A-Za-z_][A-Za-z0-9_]*=.*")) {
                args.remove(0);
            } else {
                break;
            }
        }
        if (args.isEmpty()) {
            return Result.ok("");
        }
        String name = args.get(0);
        Program program = programs.get(name);
        if (program == null && name.contains("/") && !programs.containsKey(name)) {
            program = programs.get(name.substring(name.lastIndexOf('/') + 1));
        }
        if (program == null) {
            return Result.fail(127, "sh: " + name + ": not found\n");
        }
        try {
            return program.run(new Call(args, in, root));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private byte[] read(String path) {
        try {
            Path file = files.apply(path);
            return Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(String path, byte[] data, boolean append) {
        if (path.equals("/dev/null")) {
            return;
        }
        try {
            Path file = files.apply(path);
            Files.createDirectories(file.getParent());
            Files.write(file, data, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---- the text tools the project pipes device output through ----

    static Result grep(Call call) {
        boolean ignoreCase = call.args().contains("-i");
        List<String> rest = call.args().stream().skip(1).filter(a -> !a.equals("-i")).toList();
        // The pattern is a Java regex, not grep's basic regex. Only -i is understood, so any other
        // flag becomes the pattern, and file arguments are ignored.
        Pattern pattern = Pattern.compile(rest.get(0), ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
        String matched = lines(call.input()).stream().filter(l -> pattern.matcher(l).find())
                .map(l -> l + "\n").collect(Collectors.joining());
        return matched.isEmpty() ? new Result(new byte[0], new byte[0], 1) : Result.ok(matched);
    }

    /**
     * sort [-n] [-r] [-k N]: by whole line, or by the N-th blank-separated field.
     */
    static Result sort(Call call) {
        String flags = call.args().stream().skip(1).filter(a -> a.startsWith("-")).collect(Collectors.joining());
        int keyIndex = call.args().indexOf("-k");
        String keyArg = keyIndex > 0 ? call.arg(keyIndex + 1)
                : call.args().stream().filter(a -> a.matches("-[a-z]*k\\d+")).map(a -> a.replaceAll("\\D", "")).findFirst().orElse("");
        int field = keyArg.isEmpty() ? 0 : Integer.parseInt(keyArg.replaceAll("\\D.*", ""));
        Function<String, String> key = l -> {
            String[] parts = l.trim().split("\\s+");
            // The key is the N-th field alone, where sort -k N runs to the end of the line. Equal
            // keys keep their input order instead of being compared as whole lines.
            return field > 0 && field <= parts.length ? parts[field - 1] : l;
        };
        Comparator<String> order = flags.contains("n")
                ? Comparator.comparingDouble(l -> number(key.apply(l)))
                : Comparator.comparing(key);
        if (flags.contains("r")) {
            order = order.reversed();
        }
        return Result.ok(lines(call.input()).stream().sorted(order).map(l -> l + "\n").collect(Collectors.joining()));
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.replaceAll("[^0-9.+-].*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * head -n N or head -c N; tail -n N or tail -n +N (from line N on).
     */
    static Result headOrTail(Call call, byte[] input, boolean head) {
        // Only a separate "-n N" or "-c N" is read; head -5 or -n5 falls back to 10 lines, as if
        // no count were given.
        int i = Math.max(call.args().indexOf("-n"), call.args().indexOf("-c"));
        String count = i > 0 ? call.arg(i + 1) : "10";
        if (i > 0 && call.arg(i).equals("-c")) {
            int n = Math.min(Integer.parseInt(count), input.length);
            byte[] r = new byte[n];
            System.arraycopy(input, head ? 0 : input.length - n, r, 0, n);
            return new Result(r, new byte[0], 0);
        }
        List<String> lines = lines(new String(input, StandardCharsets.UTF_8));
        int n = Integer.parseInt(count.replace("+", ""));
        List<String> kept = head ? lines.subList(0, Math.min(n, lines.size()))
                : count.startsWith("+") ? lines.subList(Math.min(n - 1, lines.size()), lines.size())
                : lines.subList(Math.max(0, lines.size() - n), lines.size());
        return Result.ok(kept.stream().map(l -> l + "\n").collect(Collectors.joining()));
    }

    static List<String> lines(String text) {
        return text.isEmpty() ? List.of() : List.of(text.split("\\r?\\n"));
    }
}

/*
 * Stand-in for the mail server's HTTP endpoint (pop.php), which can't be had here. It is not the
 * real server: it does, on plain files, what HttPopSession asks of it, for local runs and tests.
 *
 *   java stubs/HttPopServer.java <port> <data folder>      (listens on 127.0.0.1:<port>, any path)
 *
 * The data folder:
 *   accounts           "user|password" lines
 *   providers          "provider|user" lines, for pl (provider lookup)
 *   keys/<user>.asc    public keys registered by an "OutBox Message - *.asc" to keymaster, under
 *                      <user> of a "<user>_public.asc" name, else the sender (mk; 404 when none)
 *   installs.log       install tokens reported by ni
 *   errors.log         error reports (baderror) and the quid[] / fuid[] status of messages
 *   mail/<user>/<n>/   one message of <user>'s mailbox, numbered n, as plain files:
 *       subject, body, from, message-id, receipt-to (a receipt is asked for),
 *       attachments/<name> (served one a request by mp, mn and mu)
 * A message folder dropped into a mailbox by hand is how control messages and test input arrive;
 * mail/keymaster/ collects what the clients send to the keymaster.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HttPopServer {
  private static final String DELIMITER = "|";
  private static final String KEYMASTER = "keymaster";
  private final Path data;

  HttPopServer(Path data) {
    this.data = data;
  }

  public static void main(String[] args) throws IOException {
    HttPopServer server = new HttPopServer(Path.of(args[1]));
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    http.createContext("/", server::handle);
    http.start();
    System.out.println("HttPopServer on 127.0.0.1:" + args[0] + " serving " + server.data.toAbsolutePath());
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    Map<String, List<String>> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    byte[] reply;
    try {
      reply = answer(exchange, form);
    } catch (Exception e) {
      e.printStackTrace();
      reply = ("Error: " + e).getBytes(StandardCharsets.UTF_8);
    }
    int status = reply == null ? 404 : 200;
    reply = reply == null ? new byte[0] : reply;
    exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply);
    }
  }

  private static Map<String, List<String>> parse(String body) {
    Map<String, List<String>> form = new LinkedHashMap<>();
    for (String pair : body.trim().split("&")) {
      int eq = pair.indexOf('=');
      if (pair.isEmpty() || eq < 0) {
        continue;
      }
      String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
      form.computeIfAbsent(key, k -> new ArrayList<>()).add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return form;
  }

  private static String one(Map<String, List<String>> form, String key) {
    List<String> values = form.get(key);
    return values == null ? null : values.get(0);
  }

  private static List<String> all(Map<String, List<String>> form, String key) {
    return form.getOrDefault(key, List.of());
  }

  private byte[] answer(HttpExchange exchange, Map<String, List<String>> form) throws IOException {
    String action = one(form, "action");
    String user = one(form, "user");
    if ("ni".equals(action)) {
      append("installs.log", one(form, "token"));
      return text("OK");
    }
    boolean valid = user != null && lines("accounts").contains(user + "|" + one(form, "pass"));
    if ("vp".equals(action)) {
      return text(valid ? "0" : "1");
    }
    if (!valid) {
      return text("delimiter=" + DELIMITER + "\nerror=Invalid username or password");
    }
    Path mailbox = mailbox(user);
    StringBuilder out = new StringBuilder();
    switch (action) {
      case "ml":
        out.append("delimiter=" + DELIMITER + "\nsession=" + UUID.randomUUID() + "\n");
        for (String n : messages(mailbox)) {
          out.append(n + DELIMITER + read(mailbox.resolve(n), "subject") + DELIMITER + read(mailbox.resolve(n), "message-id") + "\n");
        }
        return text(out.toString());
      case "md":
        for (String n : all(form, "guid[]")) {
          if (Files.isDirectory(mailbox.resolve(n))) {
            out.append("----- START UID" + DELIMITER + n + DELIMITER + "\n" + read(mailbox.resolve(n), "body").strip()
                + "\n----- END UID" + DELIMITER + n + DELIMITER + "\n");
          }
        }
        for (String n : all(form, "buid[]")) {
          bounce(user, mailbox.resolve(n));
        }
        return text(out.toString());
      case "mr":
      case "ms":
        for (String n : all(form, "suid[]")) {
          receipt(user, mailbox.resolve(n));
          delete(mailbox.resolve(n));
        }
        for (String status : concat(all(form, "quid[]"), all(form, "fuid[]"))) {
          append("errors.log", user + " message " + status);
        }
        if (one(form, "baderror") != null) {
          append("errors.log", user + ": " + one(form, "baderror"));
        }
        return text("Status received");
      case "mw":
        deliver(user, KEYMASTER, "Whoami from " + user, one(form, "whoami"), null);
        all(form, "wuid[]").forEach(n -> delete(mailbox.resolve(n)));
        return text("Whoami received");
      case "mc":
        deliver(user, KEYMASTER, "Check file from " + user, one(form, "checkfiledata"), null);
        delete(mailbox.resolve(one(form, "cuid")));
        return text("Check file received");
      case "mp":
      case "mn":
      case "mu":
        return attachment(exchange, mailbox, all(form, action.equals("mp") ? "puid" : action.equals("mn") ? "nuid" : "uuid"),
            Integer.parseInt(one(form, "seq")));
      case "mk":
        Path key = data.resolve("keys").resolve(one(form, "kid") + ".asc");
        return Files.exists(key) ? Files.readAllBytes(key) : null;
      case "pl":
        for (String line : lines("providers")) {
          if (line.startsWith(one(form, "provider") + "|")) {
            return text(line.substring(line.indexOf('|') + 1));
          }
        }
        return text("Provider not found");
      case "mm":
        return text(deliver(user, one(form, "recipient"), one(form, "subject"), one(form, "body"), one(form, "msg_id")));
      case "dm":
        all(form, "duid[]").forEach(n -> delete(mailbox.resolve(n)));
        return text("Deleted");
      default:
        return text("Error: unknown action " + action);
    }
  }

  /** Serves attachment number seq (from 1) of the listed messages; after the last, they are deleted. */
  private byte[] attachment(HttpExchange exchange, Path mailbox, List<String> numbers, int seq) throws IOException {
    List<Path> files = new ArrayList<>();
    List<String> unique = numbers.stream().distinct().toList();
    for (String n : unique) {
      File[] attached = mailbox.resolve(n).resolve("attachments").toFile().listFiles();
      if (attached != null) {
        Arrays.sort(attached);
        Arrays.stream(attached).forEach(f -> files.add(f.toPath()));
      }
    }
    boolean last = seq < 1 || seq >= files.size();
    exchange.getResponseHeaders().add("X-Sequence", String.valueOf(last ? -1 : seq + 1));
    byte[] content = new byte[0];
    if (seq >= 1 && seq <= files.size()) {
      exchange.getResponseHeaders().add("X-Filename", files.get(seq - 1).getFileName().toString());
      content = Files.readAllBytes(files.get(seq - 1));
    }
    if (last) {
      unique.forEach(n -> delete(mailbox.resolve(n)));
    }
    return content;
  }

  /** Delivers to the mailbox named by the part of the recipient before '@'. */
  private String deliver(String sender, String recipient, String subject, String body, String msgId) throws IOException {
    String to = recipient.contains("@") ? recipient.substring(0, recipient.indexOf('@')) : recipient;
    boolean known = to.equals(KEYMASTER) || lines("accounts").stream().anyMatch(l -> l.startsWith(to + "|"));
    if (!known) {
      return "Error: unknown recipient " + recipient;
    }
    if (to.equals(KEYMASTER) && subject.startsWith("OutBox Message - ") && subject.endsWith(".asc")) {
      String name = subject.substring("OutBox Message - ".length());
      String owner = name.endsWith("_public.asc") ? name.substring(0, name.length() - "_public.asc".length()) : sender;
      Files.createDirectories(data.resolve("keys"));
      Files.writeString(data.resolve("keys").resolve(owner + ".asc"), body);
    }
    Path message = newMessage(mailbox(to));
    Files.writeString(message.resolve("subject"), subject);
    Files.writeString(message.resolve("body"), body == null ? "" : body);
    Files.writeString(message.resolve("from"), sender);
    Files.writeString(message.resolve("message-id"), "<" + (msgId != null ? msgId : UUID.randomUUID().toString()) + "@localhost>");
    if (msgId != null) {
      Files.writeString(message.resolve("receipt-to"), sender);
    }
    return "Message sent to " + recipient;
  }

  /** Sends the receipt a message asked for back to its sender. */
  private void receipt(String user, Path message) throws IOException {
    if (Files.exists(message.resolve("receipt-to"))) {
      String body = "Content-Type: message/disposition-notification\r\n"
          + "Original-Message-ID: " + read(message, "message-id") + "\r\n"
          + "Disposition: automatic-action/MDN-sent-automatically; displayed\r\n"
          + "Date-Displayed: " + new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date()) + "\r\n";
      deliver(user, read(message, "receipt-to"), "report received", body, null);
    }
  }

  /** Returns a message of an unknown kind to its sender, if the sender has a mailbox here. */
  private void bounce(String user, Path message) throws IOException {
    if (Files.isDirectory(message)) {
      String from = read(message, "from");
      if (!from.isEmpty()) {
        deliver(user, from, "Returned: " + read(message, "subject"), read(message, "body"), null);
      }
      delete(message);
    }
  }

  private Path mailbox(String user) throws IOException {
    return Files.createDirectories(data.resolve("mail").resolve(user));
  }

  private static List<String> messages(Path mailbox) {
    String[] names = mailbox.toFile().list();
    List<String> sorted = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
    sorted.sort((a, b) -> a.matches("\\d+") && b.matches("\\d+") ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b));
    return sorted;
  }

  private static Path newMessage(Path mailbox) throws IOException {
    long next = 1;
    for (String n : messages(mailbox)) {
      if (n.matches("\\d+")) {
        next = Math.max(next, Long.parseLong(n) + 1);
      }
    }
    return Files.createDirectories(mailbox.resolve(String.valueOf(next)));
  }

  private static void delete(Path message) {
    File[] files = message.toFile().listFiles();
    if (files != null) {
      for (File f : files) {
        delete(f.toPath());
      }
    }
    message.toFile().delete();
  }

  private static String read(Path message, String name) throws IOException {
    Path file = message.resolve(name);
    return Files.exists(file) ? Files.readString(file).trim() : "";
  }

  private List<String> lines(String name) throws IOException {
    Path file = data.resolve(name);
    return Files.exists(file) ? Files.readAllLines(file).stream().map(String::trim).toList() : List.of();
  }

  private void append(String name, String line) throws IOException {
    Files.writeString(data.resolve(name), line + "\n", StandardCharsets.UTF_8,
        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
  }

  private static List<String> concat(List<String> a, List<String> b) {
    List<String> both = new ArrayList<>(a);
    both.addAll(b);
    return both;
  }

  private static byte[] text(String s) {
    return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
  }
}

// Stand-in for the host server's kernel API: a session on a small text database.
// The file holds one value a line, ID.select=value; lists are comma-separated.
package matrix.db;

import matrix.util.MatrixException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Context {
	private final Path file;
	private final Map<String, Map<String, String>> store = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, String> customData = new HashMap<String, String>();
	private final List<String> notices = new ArrayList<String>();
	private final LinkedList<String> users = new LinkedList<String>();
	private boolean transactionActive;

	public Context(String file) throws IOException {
		this.file = Path.of(file);
		load();
	}

	private void load() throws IOException {
		store.clear();
		for (String line : Files.readAllLines(file)) {
			int dot = line.indexOf('.');
			int eq = line.indexOf('=');
			if (line.isBlank() || line.startsWith("#") || dot < 1 || eq < dot) {
				continue;
			}
			set(line.substring(0, dot), line.substring(dot + 1, eq), line.substring(eq + 1));
		}
	}

	/** The database as its lines, in file order. */
	public List<String> lines() {
		List<String> lines = new ArrayList<String>();
		for (Map.Entry<String, Map<String, String>> object : store.entrySet()) {
			for (Map.Entry<String, String> value : object.getValue().entrySet()) {
				lines.add(object.getKey() + "." + value.getKey() + "=" + value.getValue());
			}
		}
		return lines;
	}

	public boolean exists(String id) {
		return id != null && store.containsKey(id);
	}

	public Set<String> ids() {
		return store.keySet();
	}

	public String get(String id, String select) {
		if (!exists(id)) {
			return null;
		}
		// Both physicalid and id give the key itself here, so they never differ, unlike the
		// server, where an object's physical id and object id are separate values.
		if (select.equals("physicalid") || select.equals("id")) {
			return id;
		}
		return store.get(id).get(select);
	}

	/** Writes a value; null removes the line. */
	public void set(String id, String select, String value) {
		if (value != null) {
			store.computeIfAbsent(id, k -> new LinkedHashMap<String, String>()).put(select, value);
		} else if (exists(id)) {
			store.get(id).remove(select);
			if (store.get(id).isEmpty()) {
				store.remove(id);
			}
		}
	}

	public List<String> getList(String id, String select) {
		String value = get(id, select);
		List<String> list = new ArrayList<String>();
		if (value != null && !value.isEmpty()) {
			list.addAll(Arrays.asList(value.split(",")));
		}
		return list;
	}

	/** Writes a list; an empty one removes the line. */
	public void setList(String id, String select, List<String> list) {
		set(id, select, list.isEmpty() ? null : String.join(",", list));
	}

	/** A new object ID: prefix-1, prefix-2, ... the first that is free. */
	public String newId(String prefix) {
		int n = 1;
		while (exists(prefix + "-" + n)) {
			n++;
		}
		return prefix + "-" + n;
	}

	public List<String> getNotices() {
		return notices;
	}

	public LinkedList<String> getUsers() {
		return users;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public void setCustomData(String name, String value) {
		customData.put(name, value);
	}

	public String getCustomData(String name) {
		return customData.get(name);
	}

	public boolean isTransactionActive() {
		return transactionActive;
	}

	public void start(TransactionParameters param) throws MatrixException {
		if (transactionActive) {
			throw new MatrixException("a transaction is already active");
		}
		transactionActive = true;
	}

	public void commit() throws MatrixException, IOException {
		endTransaction();
		Files.write(file, lines());
	}

	public void abort() throws MatrixException, IOException {
		endTransaction();
		load();
	}

	private void endTransaction() throws MatrixException {
		if (!transactionActive) {
			throw new MatrixException("no transaction is active");
		}
		transactionActive = false;
	}
}

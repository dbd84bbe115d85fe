import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/** Fresh copies of triggers.db, and trigger calls made on them as the server makes them. */
class TestDatabase {
	/** A copy of triggers.db with the lines appended: a line overrides the same select above it. */
	static Path copy(String... lines) throws Exception {
		Path db = Files.createTempFile("triggers", ".db");
		// createTempFile has already made the file, so without REPLACE_EXISTING the copy would
		// throw FileAlreadyExistsException.
		Files.copy(TestDatabase.class.getResourceAsStream("/triggers.db"), db, StandardCopyOption.REPLACE_EXISTING);
		Files.write(db, List.of(lines), StandardOpenOption.APPEND);
		return db;
	}

	static Context context(String... lines) throws Exception {
		return new Context(copy(lines).toString());
	}

	/** Calls the trigger method by its name; returns its result, then the notices it posted. */
	static List<String> call(Object program, Context context, String method, String... args) throws Exception {
		try {
			Object result = program.getClass().getMethod(method, Context.class, String[].class).invoke(program,
					context, (Object) args);
			List<String> out = new ArrayList<String>();
			out.add(String.valueOf(result));
			out.addAll(context.getNotices());
			return out;
		} catch (InvocationTargetException e) {
			// Rethrows the trigger's own exception so tests can assert on it. A cause that is an
			// Error fails this cast with ClassCastException.
			throw (Exception) e.getCause();
		}
	}

	/** Runs the runner in a new process with one environment variable set; returns its output lines. */
	static List<String> mql(String variable, String value, Path db, String... args) throws Exception {
		// The child uses the same JVM and class path, so it sees the test classes and the stubs.
		List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java")
				.toString(), "-cp", System.getProperty("java.class.path"), "Mql", db.toString()));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
		builder.environment().put(variable, value);
		Process process = builder.start();
		// Output is read to the end before waitFor, so a child that fills the pipe cannot block
		// both processes.
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out.lines().toList();
	}
}

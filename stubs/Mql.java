// Stand-in for the host server's part in running a trigger: loads the text database, sets
// the custom data, calls the trigger method in a transaction, commits it when the method
// returned 0 and aborts it otherwise, then prints the notices, the changed lines and the result.
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.TransactionParameters;

public class Mql {
	public static void main(String[] args) throws Exception {
		int i = 1;
		Context context = new Context(args[0]);
		for (; args[i].contains("="); i++) {
			int eq = args[i].indexOf('=');
			context.setCustomData(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		List<String> before = context.lines();
		Object program = Class.forName(args[i] + "_mxJPO").getConstructor().newInstance();
		String result;
		context.start(new TransactionParameters());
		try {
			result = "return: " + program.getClass().getMethod(args[i + 1], Context.class, String[].class)
					.invoke(program, context, (Object) Arrays.copyOfRange(args, i + 2, args.length));
		} catch (InvocationTargetException e) {
			result = "exception: " + e.getCause().getMessage().strip();
		}
		if (context.isTransactionActive()) {
			if (result.equals("return: 0")) {
				context.commit();
			} else {
				context.abort();
			}
		}
		for (String notice : context.getNotices()) {
			System.out.println("notice: " + notice.strip());
		}
		List<String> after = new Context(args[0]).lines();
		before.stream().filter(line -> !after.contains(line)).forEach(line -> System.out.println("- " + line));
		after.stream().filter(line -> !before.contains(line)).forEach(line -> System.out.println("+ " + line));
		System.out.println(result);
	}
}

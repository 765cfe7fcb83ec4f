import com.mimetia.framework.aggregate.process.ProcessExecuter;
import com.mimetia.framework.aggregate.repository.AsynchronousEntityCollectionPersistence;
import com.mimetia.framework.aggregate.repository.EntityCollectionPersistence;
import com.mimetia.framework.aggregate.repository.EntityCollectionRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Moves amounts between the same accounts from several threads at once, each transfer in a
 * process, then prints the balances and their total. Run from the project root:
 * mvn -q compile && java -cp target/classes example/Transfers.java
 */
public class Transfers {

	static final int ACCOUNTS = 5;

	static final int THREADS = 4;

	static class Account {

		final int id;

		long balance;

		Account(int id, long balance) {
			this.id = id;
			this.balance = balance;
		}

	}

	static class Accounts extends EntityCollectionRepository<Account, Integer> {

		Accounts(EntityCollectionPersistence<Account, Integer> persistence) {
			super(persistence);
		}

		@Override
		protected Integer getId(Account account) {
			return account.id;
		}

	}

	/**
	 * The caller's store, kept in a map.
	 */
	static class MapStore implements EntityCollectionPersistence<Account, Integer> {

		final Map<Integer, Account> accounts = new ConcurrentHashMap<>();

		@Override
		public Account loadOne(Integer id) {
			return accounts.get(id);
		}

		@Override
		public void save(Account account) {
			accounts.put(account.id, account);
		}

		@Override
		public void remove(Integer id) {
			accounts.remove(id);
		}

	}

	public static void main(String[] args) throws Exception {
		MapStore store = new MapStore();
		for (int id = 0; id < ACCOUNTS; id++) {
			store.save(new Account(id, 1000));
		}
		Accounts accounts = new Accounts(new AsynchronousEntityCollectionPersistence<>(account -> account.id, store, 2));

		ExecutorService callers = Executors.newFixedThreadPool(THREADS);
		CountDownLatch start = new CountDownLatch(1);
		List<Future<?>> runs = new ArrayList<>();
		for (int t = 0; t < THREADS; t++) {
			runs.add(callers.submit(() -> {
				start.await();
				ThreadLocalRandom random = ThreadLocalRandom.current();
				for (int i = 0; i < 10000; i++) {
					int low = random.nextInt(ACCOUNTS - 1);
					int high = random.nextInt(low + 1, ACCOUNTS);
					long amount = random.nextLong(-50, 51);
					ProcessExecuter.execute(() -> {
						// Found in id order, so that no two processes wait on each other.
						accounts.findById(low).balance -= amount;
						accounts.findById(high).balance += amount;
					});
				}
				return null;
			}));
		}
		start.countDown();
		for (Future<?> run : runs) {
			run.get();
		}
		callers.shutdown();

		long total = 0;
		for (int id = 0; id < ACCOUNTS; id++) {
			long balance = accounts.findByIdReadOnly(id).balance;
			System.out.println("account " + id + ": " + balance);
			total += balance;
		}
		System.out.println("total: " + total);
		// The persistence pool's threads are not daemons, and nothing shuts the pool down.
		System.exit(0);
	}

}

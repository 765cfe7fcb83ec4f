/*
 * Tests PersistedEntityCollectionRepository, whose find, put, update and remove go to its
 * persistence, and SingleAggregatesRepository, which looks aggregates up by class. In both, a find
 * or get inside a process locks the aggregate, and other threads' processes are refused until that
 * process ends.
 */
package com.mimetia.framework.aggregate.repository;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mimetia.framework.aggregate.lock.CanNotAcquireLockException;
import com.mimetia.framework.aggregate.lock.ThreadBoundProcessLocks;
import com.mimetia.framework.aggregate.process.ProcessExecuter;
import com.mimetia.framework.aggregate.repository.ItemStore.Item;

import org.junit.jupiter.api.Test;

class PersistedAndSingleAggregatesRepositoryTest {

	@Test
	void persistedRepositoryLocksTheIdAndGoesToPersistence() throws Exception {
		ThreadBoundProcessLocks.init(1024, 64, 200);
		ItemStore store = new ItemStore();
		PersistedEntityCollectionRepository<Item, String> repository = new PersistedEntityCollectionRepository<>(store) {};
		Item item = new Item("a");
		repository.put(item);

		ProcessExecuter.execute(() -> {
			assertSame(item, repository.findById("a"));
			// Each of the other thread's 110000 finds runs in its own process and succeeds with
			// null. So what inOtherThread returns is the failure of its last find, of "a".
			Throwable other = ItemStore.inOtherThread(() -> {
				// Many other ids found meanwhile leave the held id's lock in place.
				for (int i = 0; i < 110000; i++) {
					String id = "" + i;
					ProcessExecuter.execute(() -> repository.findById(id));
				}
				ProcessExecuter.execute(() -> repository.findById("a"));
			});
			assertInstanceOf(CanNotAcquireLockException.class, other.getCause());
			return null;
		});
		Item updated = new Item("a");
		// update, read and removeById here run outside any process.
		repository.update(updated);
		assertSame(updated, repository.findByIdReadOnly("a"));
		repository.removeById("a");
		assertNull(repository.findByIdReadOnly("a"));
	}

	@Test
	void singleAggregateIsLockedByGetInAProcess() throws Exception {
		ThreadBoundProcessLocks.init(1024, 64, 200);
		SingleAggregatesRepository repository = new SingleAggregatesRepository();
		Item item = new Item("config");
		repository.put(item);

		// getReadOnly works without a process, while get is refused outside one.
		assertSame(item, repository.getReadOnly(Item.class));
		assertThrows(CanNotGetAggregateWithoutProcessException.class, () -> repository.get(Item.class));
		ProcessExecuter.execute(() -> {
			assertSame(item, repository.get(Item.class));
			// While this process holds the aggregate returned by get, another thread's process
			// fails to get it with CanNotAcquireLockException.
			Throwable other = ItemStore.inOtherThread(() -> ProcessExecuter.execute(() -> repository.get(Item.class)));
			assertInstanceOf(CanNotAcquireLockException.class, other.getCause());
			return null;
		});
	}

}

package com.mimetia.framework.aggregate.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AsynchronousPersistenceDaoTest {

	@Test
	void pendingSaveIsReadUntilTheStoreHoldsIt() throws Exception {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		AsynchronousPersistenceDao<String, String> dao = new AsynchronousPersistenceDao<>(pool) {};
		Map<String, String> store = new ConcurrentHashMap<>();
		CountDownLatch gate = new CountDownLatch(1);
		pool.submit(() -> gate.await(5, TimeUnit.SECONDS));

		dao.commitSave("a", "pending", () -> store.put("a", "pending"));
		dao.commitUpdate(() -> store.put("b", "updated"));
		assertEquals("pending", dao.loadOne("a", () -> store.get("a")));
		assertEquals(null, store.get("a"));
		gate.countDown();
		pool.shutdown();
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
		assertEquals("pending", store.get("a"));
		assertEquals("updated", store.get("b"));
		assertEquals("loaded", dao.loadOne("a", () -> "loaded"));

		RuntimeException failed = assertThrows(RuntimeException.class, () -> dao.loadOne("c", () -> {
			throw new IOException("store is down");
		}));
		assertInstanceOf(IOException.class, failed.getCause());
	}

}

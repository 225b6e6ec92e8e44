/*
 * Fetches game server addresses from a master server over UDP and hands them to worker threads
 * that query each server. start() runs on its own thread: it waits for the client versions, picks
 * the first reachable master host, and pages through the address list into serversHosts. It then
 * creates, starts and joins the workers before calling pingFinished on MainApp. Workers take
 * entries through getNextServer, which removes each entry under a lock so no two workers get the
 * same host.
 */
package ru.ralsalix.launcher.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.stages.ErrorWindow;

public class MasterServerQuery {

	/**
	 * Number of numbered master hosts tried by getMasterServer, and also the total number of UDP
	 * failures allowed while paging.
	 */
	private static final int MASTER_SERVERS = 3;

	/**
	 * Host name suffix kept as raw bytes; getMasterServer turns it into a string and puts a number
	 * and a dot in front of it.
	 */
	private final byte[] master = new byte[]{
		0x6D, 0x69, 0x6E, 0x65, 0x73, 0x65, 0x61, 0x72, 0x63, 0x68, 0x2E, 0x72, 0x75
	};

	/**
	 * Worker slots; only the first min(servers, length) are filled, and the rest stay null and are
	 * skipped when starting and joining.
	 */
	private final MinecraftServerQuery[] threads = new MinecraftServerQuery[MainApp.QUERIES_THREADS];
	private final MainApp instance;
	/**
	 * Maps a running number, starting at 1, to an "ip:port" string. Only the master thread writes
	 * it, and it does so before any worker starts, so Thread.start makes those unlocked writes
	 * visible to the workers.
	 */
	private final HashMap<Integer, String> serversHosts;

	public MasterServerQuery(MainApp instance) {

		serversHosts = new HashMap<>();
		this.instance = instance;

	}

	public void start() {

		Thread thread = new Thread() {

			@Override
			public void run() {

				// Row versions are resolved against the available clients, so the manifest comes first.
				try {
					instance.getClientsLibrary().awaitClientVersions();
				} catch (InterruptedException ignored) {
				}
				int tries = 0;
				InetAddress server = getMasterServer();
				if (server != null) {

					int number = 1;
					// Each request carries the last host received, so the master answers with the
					// page after it; the all-zero address asks for the start of the list.
					String currentHost = "0.0.0.0:0";
					while (true) {

						try (DatagramSocket socket = new DatagramSocket()) {

							// A reply that does not arrive within 2.5 s throws
							// SocketTimeoutException, an IOException, so it counts as a failed
							// try.
							socket.setSoTimeout(2500);

							byte[] sendData = currentHost.getBytes(), receiveData = new byte[1024];
							DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, server, 27020),
								receivePacket = new DatagramPacket(receiveData, receiveData.length);
							socket.send(sendPacket);
							socket.receive(receivePacket);

							byte[] response = receivePacket.getData();
							long[] address = new long[6];
							// An end marker early in the packet means the list is complete;
							// otherwise the next page is requested starting from the last host.
							boolean finished = false;
							for (int i = 6; i + 7 < response.length; i += 6) {

								if (response[i] == 0x00 && response[i + 7] == 0x00) {
									finished = i < 0x222;
									break;
								}

								for (int j = 0; j < 6; j++) {
									if (response[i + j] < 0) {
										address[j] = response[i + j] + 0x100;
									} else {
										address[j] = response[i + j];
									}
								}
								// The port is stored in slot 4 so the string below can read it
								// from there.
								address[4] = address[4] * 0x100 + address[5];
								currentHost = address[0] + "." + address[1] + "."
									+ address[2] + "." + address[3] + ":"
									+ address[4];
								serversHosts.put(number++, currentHost);

							}
							if (finished) {
								break;
							}

						} catch (IOException ex) {

							// tries is never reset, so three failures in total end the listing,
							// even after successful pages.
							++tries;
							MainApp.getLogger().log(Level.WARNING, "Socket failed? Anyway, there is the exception: {0}",
								ex.getMessage()
							);
							if (tries >= MASTER_SERVERS) {

								MainApp.getLogger().log(Level.WARNING,
									"Failed to query the master-server "
									+ MASTER_SERVERS + " times."
								);
								break;

							}

						}

					}

				} else {

					instance.showErrorWindow(ErrorWindow.Level.SEVERE,
						"Нет доступного мастер-сервера. Проверьте своё"
						+ " подключение к сети и попробуйте снова."
					);

				}

				MainApp.getLogger().log(Level.INFO, "Total servers amount: {0}", serversHosts.size());
				// Workers are created only when there is something to query.
				if (!serversHosts.isEmpty()) {

					createThreads(serversHosts.size());
					startAllQueryThreads();
					waitForThreads();

				}

				// pingFinished is reached whether the list was filled, came back empty, or no
				// master host answered.
				end();
				interrupt();

			}

		};
		thread.setName("MasterServerQuery");
		thread.start();

	}

	private void end() {

		getMainApp().pingFinished();

	}

	public MainApp getMainApp() {

		return instance;

	}

	public Map.Entry<Integer, String> getNextServer() {

		synchronized (serversHosts) {

			if (!serversHosts.isEmpty()) {

				// Takes whichever entry the map iterates first; the entry keeps the number it got
				// while paging.
				Map.Entry<Integer, String> next = serversHosts.entrySet().stream().findFirst().get();
				serversHosts.remove(next.getKey());
				return next;

			}

		}
		return null;

	}

	/**
	 * Tries hosts numbered 3, 2, 1 in that order with a TCP connect to port 80 and a 2.5 s
	 * timeout, and returns the address of the first one that accepts. A null result sends start()
	 * to the error window.
	 */
	private InetAddress getMasterServer() {

		int i = MASTER_SERVERS;
		while (i > 0) {

			try (Socket socket = new Socket()) {

				String host = String.valueOf(i).concat(".")
					.concat(new String(master));
				socket.connect(new InetSocketAddress(host, 80), 2500);
				return InetAddress.getByName(host);

			} catch (IOException ex) {

				MainApp.getLogger().log(Level.WARNING,
					"Failed to query one of the master-servers ({0})."
					+ " Exception: {1}",
					new Object[]{i, ex.getLocalizedMessage()}
				);
				--i;

			}

		}
		MainApp.getLogger().warning("There is no available master-server."
			+ " What I should to do?"
		);
		return null;

	}

	private void createThreads(int servers) {

		// There are never more workers than hosts: with 5 hosts and 8 slots, only 5 threads are
		// made.
		int amount = servers < threads.length
			? servers : threads.length;
		for (int i = 0; i < amount; ++i) {

			threads[i] = new MinecraftServerQuery(this);
			threads[i].setName("MinecraftServerQuery#" + i);

		}

	}

	public void startAllQueryThreads() {

		// Empty slots throw NullPointerException, which is ignored; a thread that was already
		// started, as on a second start() call, is logged instead.
		for (MinecraftServerQuery msq : threads) {

			try {

				msq.start();

			} catch (NullPointerException npe) {
			} catch (IllegalThreadStateException ex) {

				MainApp.getLogger().log(Level.WARNING, "IllegalStateException in thread {0}",
					msq.getName()
				);

			}

		}

	}

	public void waitForThreads() {

		// Blocks the master thread until each started worker ends, so pingFinished comes after
		// every row has been added.
		for (MinecraftServerQuery msq : threads) {

			try {

				msq.join();

			} catch (InterruptedException ex) {

				MainApp.getLogger().log(Level.WARNING, "InterruptedException in thread {0}",
					msq.getName()
				);

			} catch (NullPointerException npe) {
			}

		}

	}

}

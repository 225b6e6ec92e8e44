/*
 * A worker thread that keeps taking the next "ip:port" entry from MasterServerQuery until none are
 * left. For each entry it asks the server for its status, and when the server answers, it builds a
 * ServerRow, adds the plugin list from a second query and passes the row to MainApp. The
 * descriptor and query objects are made once per thread and pointed at each new host.
 */
package ru.ralsalix.launcher.server;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.logging.Level;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;

public class MinecraftServerQuery extends Thread {

	private final MasterServerQuery instance;

	public MinecraftServerQuery(MasterServerQuery instance) {

		this.instance = instance;

	}

	@Override
	public void run() {

		ServerDescriptor serverDesc = new ServerDescriptor();
		Query query = new Query();
		Map.Entry<Integer, String> host;

		while ((host = instance.getNextServer()) != null) {

			try {

				String ip = host.getValue().split(":")[0];
				int port = Integer.parseInt(host.getValue().split(":")[1]);
				InetSocketAddress address = new InetSocketAddress(ip, port);
				serverDesc.changeAddress(address);
				StatusResponse response = serverDesc.fetchData();
				if (response != null) {

					ServerRow server = new ServerRow(
						instance.getMainApp(),
						host.getKey(),
						host.getValue(),
						response
					);

					query.changeAddress(address);
					Map<String, String> values = query.sendQueryRequest();
					server.setPluginsList(values.get("plugins"));
					instance.getMainApp().addServerToList(server.fillMods());

				}

			} catch (NumberFormatException ex) {

				MainApp.getLogger().log(Level.WARNING, "Failed to query the server " + host + ": ", ex);

			} catch (IllegalArgumentException iae) {

				// NumberFormatException is caught above, so only other IllegalArgumentExceptions
				// reach this point, such as InetSocketAddress rejecting a port outside 0 to 65535.
				// They end this worker only; other workers keep taking entries.
				break;

			}

		}

	}

}

/*
 * Runs a demo edge program that never returns. Settings come from arguments or the environment,
 * and a client is configured from them. One thing with a Temperature property and an Add service
 * is then defined, bound and started. The loop sets a sine-shaped temperature every two seconds
 * and pushes it to subscribers only while the client is connected and the thing is bound.
 */
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import org.slf4j.LoggerFactory;

/**
 * An edge device: connects to the server's websocket with an application key, binds one thing
 * with a property "Temperature" and a service "Add(a, b)", and pushes a changing temperature.
 * Arguments (or the environment variables BRILABEX_WS, BRILABEX_APPKEY, BRILABEX_THING):
 * websocket URL, application key id, thing name.
 */
public class EdgeDevice {
	public static void main(String[] args) throws Exception {
		// Arguments are positional, so a thing name can only follow a URI and a key. The key has
		// no default and stays null when neither the argument nor the variable supplies it.
		String uri = args.length > 0 ? args[0] : System.getenv().getOrDefault("BRILABEX_WS", "ws://localhost:8080/Brilabex/WS");
		String appKey = args.length > 1 ? args[1] : System.getenv("BRILABEX_APPKEY");
		String thingName = args.length > 2 ? args[2] : System.getenv().getOrDefault("BRILABEX_THING", "EdgeDevice1");

		((Logger)LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
		ClientConfigurator config = new ClientConfigurator();
		config.setUri(uri);
		config.setSecurityClaims(SecurityClaims.fromAppKey(appKey));
		config.setReconnectInterval(5);
		ConnectedThingClient client = new ConnectedThingClient(config);

		VirtualThing thing = new VirtualThing(thingName, "Example edge device", client) {
			@Override
			public InfoTable processServiceRequest(ServiceDefinition service, ValueCollection parameters) throws Exception {
				// Parameters a and b must arrive as Numbers, or the casts fail. With a = 2 and b =
				// 3, the result is a one-row table whose NUMBER field result holds 5.0, matching
				// the output declared for Add.
				double sum = ((Number)parameters.getValue("a")).doubleValue() + ((Number)parameters.getValue("b")).doubleValue();
				InfoTable result = new InfoTable();
				result.addField(new FieldDefinition("result", BaseTypes.NUMBER));
				ValueCollection row = new ValueCollection();
				row.put("result", new NumberPrimitive(sum));
				result.addRow(row);
				return result;
			}

			@Override
			public void processPropertyWrite(PropertyDefinition property, IPrimitiveType value) {
				System.out.println("server wrote " + property.getName() + " = " + value.getValue());
			}
		};
		thing.defineProperty("Temperature", "Current temperature", BaseTypes.NUMBER, null);
		FieldDefinitionCollection parameters = new FieldDefinitionCollection();
		parameters.addFieldDefinition(new FieldDefinition("a", BaseTypes.NUMBER));
		parameters.addFieldDefinition(new FieldDefinition("b", BaseTypes.NUMBER));
		thing.defineService("Add", "Adds a and b", parameters, new FieldDefinition("result", BaseTypes.NUMBER), null);
		client.bindThing(thing);
		client.start();

		for (int tick = 0; ; tick++) {
			// Swings between 15 and 25 with a period of about 31 ticks (2π·5), roughly a minute.
			// Tick 0 gives 20.0.
			double temperature = 20 + 5 * Math.sin(tick / 5.0);
			// The value is set on every tick, even while disconnected; only the push waits for a
			// connection.
			thing.setProperty("Temperature", temperature);
			if (client.isConnected() && thing.isBound()) {
				thing.updateSubscribedProperties(5000);
				System.out.printf("%s Temperature = %.2f%n", thingName, temperature);
			} else
				System.out.println("not connected to " + uri);
			Thread.sleep(2000);
		}
	}
}

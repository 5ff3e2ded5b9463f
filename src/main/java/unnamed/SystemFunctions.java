/*
 * Implements interpreter built-ins that touch the application and the platform, with apply
 * choosing the operation by the offset of the FunctionRef. Most arguments are evaluated in env.
 * The property setter evaluates in objectEnv, symbol values are read from objectEnv, and timers
 * capture objectEnv for later calls. IOExceptions and unexpected failures are wrapped with
 * ErrorValue.wrap. SecurityException and ConnectionNotFoundException from push-registry
 * registration are swallowed and yield NIL. An unknown offset raises undefinedFunction.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;

public final class SystemFunctions extends BuiltinBase {

    protected final Datum apply(
            FunctionRef function,
            Pair args,
            Environment env,
            Environment objectEnv)
    {
        switch (function.offset) {
            case 0: {
                // Arguments are evaluated only for their side effects before the application exits.
                for (Pair arg = args;
                        arg != SystemFunctions.NIL;
                        arg = arg.getCdr())
                {
                    SystemFunctions.evaluateArg(arg, env);
                }
                // Exit is requested only after every argument has been evaluated; if the call
                // returns, NIL is the result.
                App.exit();

                return SystemFunctions.NIL;
            }

            // The default is evaluated even when the property exists. For example, a property
            // "lang" set to "en" returns a new string "en", and an unset one returns the evaluated
            // default.
            case 1: {
                String variableName = asString(
                        SystemFunctions.evaluateArg(args, env)).value;
                Datum defaultValue = SystemFunctions.evaluateArg(
                        args.getCdr(), env);

                String value = App.getProperty(variableName);
                if (value == null) {
                    return defaultValue;
                }
                else {
                    return new LispString(value);
                }
            }

            // The name is taken from the car of the evaluated head, and both the name and the
            // value are evaluated in objectEnv rather than env; the value itself is returned.
            case 2: {
                String variableName = asString(
                        SystemFunctions.asList(
                            SystemFunctions.evaluateHead(args))
                        .getCar().evaluate(objectEnv)).value;
                LispString value = asString(
                        SystemFunctions.evaluateArg(args.getCdr(),
                            objectEnv));

                App.setProperty(variableName, value.value);

                return value;
            }

            case 3: {
                return pause(args, env);
            }

            // The timer is only registered here and runs the function later in objectEnv; this
            // call returns NIL at once.
            case 4: {
                Procedure actionFunction = SystemFunctions.toFunction(
                        SystemFunctions.evaluateArg(args, env), objectEnv);
                int milliseconds = asNumber(
                        SystemFunctions.evaluateArg(args.getCdr(), env)).value;

                Listeners.add(
                        new FrameTimer(milliseconds,
                                actionFunction, objectEnv));

                return SystemFunctions.NIL;
            }

            // Offset 6 requests a phone call, so the number gets the "tel:" prefix.
            case 5:
            case 6: {
                return dial(args, env, (function.offset == 6));
            }

            // Offset 9 decodes and offset 8 encodes.
            case 8:
            case 9: {
                return encodeString(args, env, (function.offset == 9));
            }

            case 10: {
                return scheduleAlarm(args, env);
            }

            // Passing false lists all registered push connections, so T means at least one is
            // registered.
            case 11: {
                String[] connections = PushRegistry.listConnections(false);
                if (connections.length != 0) {
                    return SystemFunctions.T;
                }
                else {
                    return SystemFunctions.NIL;
                }
            }

            case 12: {
                return setAutostart(args, env);
            }

            // Switch order does not matter; offset 7 writes symbol values to a record store.
            case 7: {
                return writeRecords(args, env, objectEnv);
            }

            default: {
                throw SystemFunctions.undefinedFunction(function);
            }
        }
    }

    /**
     * Pauses execution for the given number of milliseconds. If
     * the busy indicator is on, it is turned off during the
     * pause and turned back on afterwards.
     */
    private static Datum pause(Pair args, Environment env) {
        // An argument that fails to evaluate or is not a number raises its error.
        int milliseconds = asNumber(
                SystemFunctions.evaluateArg(args, env)).value;
        // The busy state is captured before sleeping so it can be restored afterwards.
        boolean busy = App.isBusy();
        try {
            // The indicator stays off during the sleep and the previous state is restored even if
            // sleeping throws.
            if (busy) {
                App.setBusy(false);
            }
            // A negative duration makes sleep throw IllegalArgumentException, which is swallowed
            // along with interruption, so the pause just ends early.
            Thread.sleep(milliseconds);
        }
        catch (Exception e) {
            // nothing to do
        }
        finally {
            if (busy) {
                App.setBusy(true);
            }
        }

        return SystemFunctions.NIL;
    }

    /**
     * Hands the argument to the platform, prefixed with "tel:"
     * when a phone call is requested.
     */
    private static Datum dial(
            Pair args,
            Environment env,
            boolean telephone)
    {
        String phone = asString(
                SystemFunctions.evaluateArg(args, env)).value;

        if (telephone) {
            phone = "tel:" + phone;
        }
        try {
            // T means the platform reported that the application must exit before the request is
            // handled; NIL means the request is handled while it keeps running.
            if (App.platformRequest(phone)) {
                return SystemFunctions.T;
            }
            return SystemFunctions.NIL;
        }
        catch (IOException e) {
            // An IOException, for example from a request the platform cannot handle, becomes an
            // interpreter error.
            throw ErrorValue.wrap(e);
        }
    }

    /**
     * Writes each given symbol with its value in the object
     * environment as a "(name value)" line.
     */
    private static Datum writeRecords(
            Pair args,
            Environment env,
            Environment objectEnv)
    {
        // Starts as null so the finally block skips closing when opening fails.
        LineWriter output = null;

        try {
            String recordStoreName = asString(
                    SystemFunctions.evaluateArg(args, env)).value;

            // The symbols to write start after the first argument, which names the store.
            Pair value = args.getCdr();

            output = ResourceLoader.openWriter(recordStoreName, "UTF-8");

            while (value != SystemFunctions.NIL) {
                // Each argument must evaluate in env to a symbol whose value is read in objectEnv;
                // a symbol volume bound to 5 writes the line "(volume 5)".
                LispSymbol property = asSymbol(
                        SystemFunctions.evaluateArg(value, env));
                value = value.getCdr();

                Datum oldValue = property.evaluate(objectEnv);

                output.write("(" + property.getName() + " "
                        + oldValue.toString() + ")");
                output.newLine();
            }

            return SystemFunctions.NIL;
        }
        catch (IOException e) {
            throw ErrorValue.wrap(e);
        }
        finally {
            // Close errors are ignored so they cannot replace the result or an earlier error.
            if (output != null) {
                try {
                    output.close();
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Encodes the argument string, or decodes it when asked.
     */
    private static Datum encodeString(Pair args,
            Environment env, boolean decode)
    {
        String source =
                asString(
                SystemFunctions.evaluateArg(args, env)).value;
        // Encoding and decoding go through the same Encoder, so decode reverses encode.
        String encoded = decode ? Encoder.decode(source) : Encoder.encode(source);

        return new LispString(encoded);
    }

    private static Datum scheduleAlarm(Pair args,
            Environment env)
    {
        try {
            int seconds =
                    asNumber(
                    SystemFunctions.evaluateArg(args, env)).value;
            // The platform reads the value as an absolute time in milliseconds and treats 0 as
            // cancelling the pending alarm. The long multiply keeps large values such as 3,000,000
            // seconds from overflowing int, giving 3,000,000,000 ms.
            PushRegistry.registerAlarm(
                    App.getApp().getClass().getName(),
                    seconds * 1000L);

            // T means an alarm was set; 0 cancelled it, so NIL is returned.
            if (seconds != 0) {
                return SystemFunctions.T;
            }
            return SystemFunctions.NIL;
        }
        catch (SecurityException e) {
            // ignore
        }
        catch (ConnectionNotFoundException e) {
            // ignore
        }
        catch (Exception e) {
            throw ErrorValue.wrap(e);
        }
        return SystemFunctions.NIL;
    }

    private static Datum setAutostart(Pair args,
            Environment env)
    {
        // Any value other than NIL enables autostart.
        boolean enable =
                (SystemFunctions.evaluateArg(args, env)
                != SystemFunctions.NIL);

        if (enable) {
            try {
                // Registers the autostart connection for this application's class, so the platform
                // can launch it through that connection.
                PushRegistry.registerConnection(
                        "autostart://:",
                        App.getApp().getClass().getName(),
                        // accept any sender
                        "*");
                // T is returned only when registration succeeded; a denied or unsupported
                // registration ends in NIL.
                return SystemFunctions.T;
            }
            catch (SecurityException e) {
                // ignore
            }
            catch (ConnectionNotFoundException e) {
                // ignore
            }
            catch (Exception e) {
                throw ErrorValue.wrap(e);
            }
        }
        else {
            // The result of the unregister call is ignored, and disabling always returns NIL.
            PushRegistry.unregisterConnection(
                    "autostart://:");
        }

        return SystemFunctions.NIL;
    }

}

/*
 * Another phone in the same process, as a test or a tryer plays it: its own chat-server core and
 * SIP core from the SDK's factories (the stand-in server and registrar are shared by every core in
 * the process), driven by its own timer. It signs up with the code the stand-in server "texts" to
 * the SMS file, sets its profile, goes online, and records every callback it gets.
 */
package standin;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dalverix.rpc.DalveRixRPC;
import net.dalverix.rpc.DalveRixRPCFactory;
import net.dalverix.rpc.DalveRixRPCListener;
import net.dalverix.rpc.impl.UserInfoImpl;
import net.dalverix.voip.sipengine.SipEngineCore;
import net.dalverix.voip.sipengine.SipEngineEventListener;
import net.dalverix.voip.sipengine.SipEngineFactory;

import org.robolectric.RuntimeEnvironment;

public class OtherPhone {

  public final String number;
  public final String password;
  public final DalveRixRPC rpc;
  public SipEngineCore sip;
  private final List<Object[]> events = new ArrayList<>();
  private final Timer timer = new Timer("other phone");

  /**
   * Signs a new number up with the stand-in server, as the app's registration does. While it waits
   * for answers it keeps the app's host (if one runs) going.
   */
  public OtherPhone(String number) {
    this.number = number;
    rpc = DalveRixRPCFactory.instance().createPhoneCore(listener(DalveRixRPCListener.class));
    rpc.Init("api.chat-server.example", 9090);
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        rpc.RunEventLoop();
        if (sip != null) {
          sip.CoreEventProgress();
        }
      }
    }, 0, 30);
    rpc.CreateUser(number, "other-phone");
    await("OnCreateUser");
    password = smsCode(number);
    rpc.CheckAuthCode(number, "other-phone", password);
    await("OnCheckAuthCode");
  }

  /**
   * The last sign-in code the stand-in server texted to this number, or to the number that ends
   * with these digits (as a user types it without the country code).
   */
  public static String smsCode(String number) {
    // The code is read from the SMS file the server writes, not from a text that arrives on a
    // phone, and the match goes by the number's ending.
    try {
      List<String> lines = Files.readAllLines(smsFile().toPath());
      for (int i = lines.size() - 1; i >= 0; i--) {
        String[] line = lines.get(i).trim().split(" ");
        if (line.length == 2 && line[0].endsWith(number)) {
          return line[1];
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    throw new IllegalStateException("no code texted to " + number);
  }

  /** The file the stand-in server "texts" its codes to (DALVERIX_SMS_FILE, as the build sets it). */
  static File smsFile() {
    String file = System.getenv("DALVERIX_SMS_FILE");
    return new File(file != null ? file : "/tmp/dalverix-sms.txt");
  }

  public OtherPhone profile(String name, String signature) {
    UserInfoImpl info = new UserInfoImpl();
    info.setNumber(number);
    info.setUserName(name);
    info.setSignature(signature);
    info.setEmail(number);
    rpc.ChangeUserInfo(number, info);
    await("OnChangeUserInfo");
    return this;
  }

  public OtherPhone addressBook(String... numbers) {
    net.dalverix.rpc.impl.ContactListImpl list = new net.dalverix.rpc.impl.ContactListImpl();
    for (String n : numbers) {
      list.addContact(n, n);
    }
    rpc.PutContacts(number, list);
    await("OnPutContacts");
    return this;
  }

  /** Registers with the SIP registrar stand-in. */
  public OtherPhone online() {
    sip = SipEngineFactory.instance().createPhoneCore(listener(SipEngineEventListener.class),
        RuntimeEnvironment.getApplication());
    sip.CoreInit();
    sip.RegisterSipAccount(number, password, "stand-in");
    awaitArgs("OnRegistrationState", 2);
    return this;
  }

  private <T> T listener(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "OtherPhone";
          }
          Object[] event = new Object[(args == null ? 0 : args.length) + 1];
          event[0] = method.getName();
          for (int i = 1; i < event.length; i++) {
            Object arg = args[i - 1];
            // value objects the engines hand over live only during the callback: keep their texts
            event[i] = arg == null || arg instanceof String || arg instanceof Number
                || arg instanceof Boolean ? arg : describe(arg);
          }
          synchronized (events) {
            events.add(event);
          }
          return null;
        }));
  }

  private static String describe(Object value) {
    if (value instanceof net.dalverix.rpc.UserInfo) {
      net.dalverix.rpc.UserInfo info = (net.dalverix.rpc.UserInfo) value;
      return info.getNumber() + "|" + info.getUserName() + "|" + info.getSignature()
          + (info.getImageDataLen() > 0 ? "|" + info.getImageDataLen() : "");
    }
    return value.toString();
  }

  /** Every event of that name so far, each as its arguments. */
  public List<Object[]> events(String name) {
    List<Object[]> found = new ArrayList<>();
    synchronized (events) {
      for (Object[] event : events) {
        if (event[0].equals(name)) {
          found.add(event);
        }
      }
    }
    return found;
  }

  /** Waits (running the host's main looper when there is one) for an event with these first args. */
  public Object[] awaitArgs(String name, Object... first) {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      for (Object[] event : events(name)) {
        boolean match = true;
        for (int i = 0; i < first.length; i++) {
          match &= first[i].equals(event[i + 1]);
        }
        if (match) {
          return event;
        }
      }
      if (Host.current != null) {
        Host.current.idle(30);
      } else {
        Host.sleep(30);
      }
    }
    throw new AssertionError(number + " got no " + name + " " + java.util.Arrays.toString(first));
  }

  public Object[] await(String name) {
    return awaitArgs(name);
  }

  public void close() {
    timer.cancel();
  }
}

package framework;

/**
 * A key: c() tells whether it is initialized, g() its size in bits, h() its type.
 */
public interface Channel {

    boolean c();

    short g();

    byte h();
}

package framework;

/**
 * A random source: a() fills a range with random bytes.
 */
public abstract class RandomData {

    public abstract void a(byte[] buffer, short offset, short length);
}

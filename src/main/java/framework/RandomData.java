package framework;

/**
 * A random source: generateData() fills a range with random bytes.
 */
public abstract class RandomData {

    public abstract void generateData(byte[] buffer, short offset, short length);
}

package com.assaabloy.mobilekeys.api.ble;

/** A Bluetooth device known by its address. */
public class Device {
    private final String address;
    private String name;

    public Device(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String address() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Device && address.equals(((Device) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + address + ", " + name + "}";
    }
}

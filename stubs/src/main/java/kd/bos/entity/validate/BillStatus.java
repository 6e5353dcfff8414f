package kd.bos.entity.validate;

/** Stand-in for the platform's class of this name: bill statuses saved (A), submitted (B), audited (C). */
public enum BillStatus {
    A, B, C
}

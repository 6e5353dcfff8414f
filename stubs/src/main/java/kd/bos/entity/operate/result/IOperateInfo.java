package kd.bos.entity.operate.result;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface IOperateInfo {
    String getMessage();
}

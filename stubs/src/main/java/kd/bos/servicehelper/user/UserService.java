package kd.bos.servicehelper.user;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class UserService {
}

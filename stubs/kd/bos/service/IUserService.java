// Stand-in for the host platform's user service that a view hands out (users are the data file's bos_user).
package kd.bos.service;

public interface IUserService {
}

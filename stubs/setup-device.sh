#!/bin/sh
# Sets up the kiosk device's storage on this machine (run as root): the folders /mnt/sdcard
# and /mnt/udisk, and Termux's tar and pv, linked to this machine's.
set -e
termux=/data/data/com.termux/files/usr/bin
mkdir -p /mnt/sdcard /mnt/udisk "$termux"
ln -sf "$(command -v tar)" "$termux/tar"
ln -sf "$(command -v pv)" "$termux/pv"

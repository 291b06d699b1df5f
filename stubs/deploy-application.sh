#!/usr/bin/env bash
# Stand-in for the server platform (not part of ix): the platform's deployment tool, which the smart-service plug-in
# (004_importapplication) runs. It deploys an application package into a host of this program through the program's
# own start (com.torneno.host.IxStart): `import`, or `inspect` with -inspect_only, with the admin-console file as the
# import customization (properties) file. It prints "Status: Complete" and a "URL:" ending in the id of the import
# log document of that run; a failed import, an unreadable package or a missing file is reported on the error stream.
# Running DDL scripts on a database is the platform's and is not rebuilt: -ddl_path, -ddl_ds, -uuid and -force_import
# are checked and echoed only. Needs `mvn compile` first (target/classes and target/classpath.txt).
set -u
root=$(cd "$(dirname "$0")/.." && pwd)
url="" username="" password="" package="" inspect=false adminConsole="" uuid="" ddlPath="" ddlDs="" force=""
fail() { echo "$*" >&2; exit 1; }
while [ $# -gt 0 ]; do
  case "$1" in
    -inspect_only) inspect=true; shift; continue ;;
    -url|-username|-password|-application_path|-admin_console_path|-uuid|-ddl_path|-ddl_ds|-force_import)
      [ $# -ge 2 ] || fail "Missing the value of $1" ;;
    *) fail "Unknown flag: $1" ;;
  esac
  case "$1" in
    -url) url=$2 ;; -username) username=$2 ;; -password) password=$2 ;; -application_path) package=$2 ;;
    -admin_console_path) adminConsole=$2 ;; -uuid) uuid=$2 ;; -ddl_path) ddlPath=$2 ;; -ddl_ds) ddlDs=$2 ;;
    -force_import) force=$2 ;;
  esac
  shift 2
done
[ -n "$url" ] && [ -n "$username" ] && [ -n "$password" ] || fail "-url, -username and -password are required"
[ -n "$package" ] || fail "-application_path is required"
[ -r "$package" ] || fail "Cannot read the application package: $package"
[ -z "$adminConsole" ] || [ -r "$adminConsole" ] || fail "Cannot read the admin console file: $adminConsole"
[ -z "$ddlPath" ] || [ -r "$ddlPath" ] || fail "Cannot read the DDL script: $ddlPath"
[ -z "$ddlPath" ] || [ -n "$ddlDs" ] || fail "-ddl_path needs -ddl_ds"
case "$force" in ""|true|false) ;; *) fail "-force_import takes true or false: $force" ;; esac
[ -r "$root/target/classpath.txt" ] || fail "Not built: run mvn compile in $root"

echo "Deploying $package to $url as $username"
[ -z "$uuid" ] || echo "Application uuid: $uuid"
[ -z "$ddlPath" ] || echo "DDL script $ddlPath for data source $ddlDs: not run (no database in this host)"
[ -z "$force" ] || echo "Force import: $force"
request=import
$inspect && request=inspect
log=$(mktemp)
trap 'rm -f "$log"' EXIT
java -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" com.torneno.host.IxStart \
  "$request" "$package" ${adminConsole:+"$adminConsole"} > "$log" 2>/dev/null \
  || fail "The $request of $package failed"
cat "$log"
grep -qx 'failed \[\]' "$log" || fail "Objects failed to $request"
doc=$(sed -n 's/^log document \([0-9][0-9]*\)$/\1/p' "$log")
[ -n "$doc" ] || fail "The $request wrote no log document"
echo "Status: Complete"
echo "URL: ${url%/}/suite/doc/$doc"

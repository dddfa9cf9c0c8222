#!/usr/bin/env bash
# Prepares a packing station folder, and stands in for the update server of the alibi storage
# software: a local bare git repository that is the origin of DIR/dr_schmidt_alibi_storage.
#   station.sh prepare DIR            DIR/log, DIR/taldelio (the working directory), the update
#                                     server DIR/alibi_update_server.git and its clone
#   station.sh publish DIR VERSION    publishes VERSION of the software on the update server
set -euo pipefail
command=$1
dir=$(mkdir -p "$2" && cd "$2" && pwd)
origin=$dir/alibi_update_server.git
export GIT_AUTHOR_NAME="alibi update server" GIT_AUTHOR_EMAIL="updates@localhost"
export GIT_COMMITTER_NAME="$GIT_AUTHOR_NAME" GIT_COMMITTER_EMAIL="$GIT_AUTHOR_EMAIL"

publish() {
  local work
  work=$(mktemp -d)
  git clone -q "$origin" "$work" 2>/dev/null
  printf 'version=%s\n' "$1" > "$work/version.properties"
  printf 'alibi_entries.csv\n' > "$work/.gitignore"
  git -C "$work" add version.properties .gitignore
  git -C "$work" commit -q -m "alibi storage software $1"
  git -C "$work" push -q origin HEAD:master
  rm -rf "$work"
}

case $command in
  prepare)
    mkdir -p "$dir/log" "$dir/taldelio"
    if [ ! -d "$origin" ]; then
      git init -q --bare -b master "$origin"
      publish 1.0.0
    fi
    if [ ! -d "$dir/dr_schmidt_alibi_storage" ]; then
      git clone -q "$origin" "$dir/dr_schmidt_alibi_storage"
      # a station that has been fetched once holds FETCH_HEAD, which the update check reads
      git -C "$dir/dr_schmidt_alibi_storage" fetch -q
    fi
    ;;
  publish)
    publish "$3"
    ;;
esac
